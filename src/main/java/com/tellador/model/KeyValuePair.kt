/*
 * Holds a key and a value, both null until set from within the class.
 */
package com.tellador.model

class KeyValuePair {
    var key: String? = null
        private set
    var value: String? = null
        private set
}
