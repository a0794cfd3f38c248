// Stand-in for the Google Cast SDK (a device): a plain CastOptions that lets the app's code run.
package com.google.android.gms.cast.framework;

/** The options an OptionsProvider gives CastContext. */
public class CastOptions {
    private String receiverApplicationId;

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) {
            options.receiverApplicationId = id;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
