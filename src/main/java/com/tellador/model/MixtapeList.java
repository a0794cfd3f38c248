/*
 * Two mixtape lists; Gson reads each from a key spelled like its field.
 */
package com.tellador.model;

import java.util.List;

public class MixtapeList {

    public List<Mixtape> Mixtapes;
    public List<Mixtape> topMixtapes;
}
