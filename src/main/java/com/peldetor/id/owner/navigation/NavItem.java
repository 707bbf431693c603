package com.peldetor.id.owner.navigation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.peldetor.id.owner.R;

/**
 * One entry of the drawer menu: the value NavActivity switches on, the title shown and the colour
 * the title is drawn in (the app's primary colour unless the builder sets one).
 */
public class NavItem {

    private final String value;
    private final String title;
    private final int color;

    private NavItem(Builder builder) {
        value = builder.value;
        title = builder.title;
        color = builder.color;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public static class Builder {
        private String value = "";
        private String title = "";
        private int color;

        public Builder(Context context) {
            color = ContextCompat.getColor(context, R.color.colorPrimary);
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** A colour text such as "#004D40", as Color.parseColor reads it. */
        public Builder color(String color) {
            this.color = Color.parseColor(color);
            return this;
        }

        public NavItem build() {
            return new NavItem(this);
        }
    }
}
