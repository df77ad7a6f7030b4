// Stand-in for Jira's Avatar (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        XSMALL(16), SMALL(24), NORMAL(32), MEDIUM(48), LARGE(48), XLARGE(64);

        private final int pixels;

        Size(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
