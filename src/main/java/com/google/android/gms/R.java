/*
 * Holds only named int constants, sorted into nested holder classes, with no methods or state
 * beyond them. Callers read a value by writing its nested class before the field name, so the same
 * field name can appear in two holders with different values. The last holder pairs two int arrays
 * with index constants that pick positions inside them.
 */
package com.google.android.gms;

/**
 * Final and without members of its own, so it acts only as the enclosing namespace for the holders
 * below.
 */
public final class R {

    /**
     * Each field is a compile-time constant, so javac copies its value into code that reads it,
     * and a changed number here reaches callers only once they are recompiled too.
     */
    public static final class drawable {
        /**
         * Values rise by one per field in declaration order, except for the jump between the last
         * sign-in entry and the two googleg entries.
         */
        public static final int common_full_open_on_phone = 2131230820;
        public static final int common_google_signin_btn_icon_dark = 2131230821;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230822;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230823;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230824;
        public static final int common_google_signin_btn_icon_disabled = 2131230825;
        public static final int common_google_signin_btn_icon_light = 2131230826;
        public static final int common_google_signin_btn_icon_light_focused = 2131230827;
        public static final int common_google_signin_btn_icon_light_normal = 2131230828;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230829;
        /**
         * Shares its name with a field in color but holds a different value, so the holder name
         * must be written out to choose between them.
         */
        public static final int common_google_signin_btn_text_dark = 2131230830;
        public static final int common_google_signin_btn_text_dark_focused = 2131230831;
        public static final int common_google_signin_btn_text_dark_normal = 2131230832;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230833;
        public static final int common_google_signin_btn_text_disabled = 2131230834;
        public static final int common_google_signin_btn_text_light = 2131230835;
        public static final int common_google_signin_btn_text_light_focused = 2131230836;
        public static final int common_google_signin_btn_text_light_normal = 2131230837;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230838;
        public static final int googleg_disabled_color_18 = 2131230852;
        public static final int googleg_standard_color_18 = 2131230853;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131624079;
        public static final int common_google_play_services_enable_text = 2131624080;
        public static final int common_google_play_services_enable_title = 2131624081;
        public static final int common_google_play_services_install_button = 2131624082;
        public static final int common_google_play_services_install_text = 2131624083;
        public static final int common_google_play_services_install_title = 2131624084;
        public static final int common_google_play_services_notification_channel_name = 2131624085;
        /**
         * The next value skips one number, so no field here holds the value in between.
         */
        public static final int common_google_play_services_notification_ticker = 2131624086;
        public static final int common_google_play_services_unsupported_text = 2131624088;
        public static final int common_google_play_services_update_button = 2131624089;
        public static final int common_google_play_services_update_text = 2131624090;
        public static final int common_google_play_services_update_title = 2131624091;
        public static final int common_google_play_services_updating_text = 2131624092;
        public static final int common_google_play_services_wear_update_text = 2131624093;
        public static final int common_open_on_phone = 2131624094;
        public static final int common_signin_button_text = 2131624095;
        public static final int common_signin_button_text_long = 2131624096;
    }

    /**
     * Entries come in dark and light sets of default, disabled, focused and pressed, plus one tint
     * entry. A static import on demand of both drawable and color leaves the shared names
     * ambiguous.
     */
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099745;
        public static final int common_google_signin_btn_text_dark_default = 2131099746;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099747;
        public static final int common_google_signin_btn_text_dark_focused = 2131099748;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099749;
        public static final int common_google_signin_btn_text_light = 2131099750;
        public static final int common_google_signin_btn_text_light_default = 2131099751;
        public static final int common_google_signin_btn_text_light_disabled = 2131099752;
        public static final int common_google_signin_btn_text_light_focused = 2131099753;
        public static final int common_google_signin_btn_text_light_pressed = 2131099754;
        public static final int common_google_signin_btn_tint = 2131099755;
    }

    /**
     * Each index constant is a zero-based position in the array whose name prefixes it.
     */
    public static final class styleable {
        /**
         * The final modifier fixes the array reference, not its elements.
         */
        public static final int[] LoadingImageView = {
                2130968693, 2130968827, 2130968828
        };
        public static final int LoadingImageView_circleCrop = 0;
        /**
         * For example, LoadingImageView[LoadingImageView_imageAspectRatio] reads index 1, the
         * second element of the array above.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        /**
         * These index the SignInButton array declared below them, and declaration order does not
         * matter because they are plain constants.
         */
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        /**
         * Its length of three matches indices 0 to 2, so a new element needs a matching index
         * constant.
         */
        public static final int[] SignInButton = {
                2130968676, 2130968713, 2130969002
        };
    }
}
