/*
 * Holds the layout resource id of a native ad view and the ids of its parts. Values are collected
 * through Builder, where only the layout id is required and every id left unset stays 0. The built
 * object cannot change: each field is final and is copied from the Builder in the private
 * constructor.
 */
package com.ixnotia.admediation.natives;

/**
 * The layout a native ad is rendered into and the ids of its views.
 */
public class DGAdViewBinder {
    public final int layoutId;
    public final int titleId;
    public final int textId;
    public final int mediaLayoutId;
    public final int iconImageId;
    public final int callToActionId;
    public final int privacyInformationIconImageId;

    private DGAdViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        mediaLayoutId = builder.mediaLayoutId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int mediaLayoutId;
        private int iconImageId;
        private int callToActionId;
        private int privacyInformationIconImageId;

        /**
         * The layout id is the one required value. Every other id is set by chaining the setters
         * below, each of which returns this.
         */
        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder mediaLayoutId(int id) {
            mediaLayoutId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            privacyInformationIconImageId = id;
            return this;
        }

        /**
         * Copies the current values, so setter calls made afterwards affect only binders built
         * after them.
         */
        public DGAdViewBinder build() {
            return new DGAdViewBinder(this);
        }
    }
}
