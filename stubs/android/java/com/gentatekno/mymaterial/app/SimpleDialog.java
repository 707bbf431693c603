// Replaces com.gentatekno.mymaterial.app.SimpleDialog of the maker's library (served by no registry):
// its Builder makes a com.gentatekno.mymaterial.app.Dialog around a content layout.
package com.gentatekno.mymaterial.app;

public class SimpleDialog {

    public static class Builder extends Dialog.Builder {

        public Builder(int styleId) {
            super(styleId);
        }
    }
}
