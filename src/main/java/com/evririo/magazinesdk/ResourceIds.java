/*
 * Groups fixed integer resource identifiers into nested classes by resource type, so SDK code can
 * refer to strings, layouts, views, drawables, dimensions, colors, booleans, arrays and animations
 * by constant. Each field is a static final int set from a literal, which Java treats as a
 * compile-time constant. Classes compiled against these fields embed the number itself, so a
 * changed value here reaches them only after they are recompiled. No code here computes the values
 * or checks them against the packaged resources. The nested classes declare no constructor, so
 * each gets an implicit public one even though it holds only static fields.
 */
package com.evririo.magazinesdk;

/**
 * Resource identifiers of the SDK, grouped by resource type.
 */
public final class ResourceIds {

    /**
     * String identifiers. The fields are not in numeric order, so a new entry has to be compared
     * against every existing value, because nothing here catches two names that share a number.
     */
    public static final class StringResourceIds {
        /**
         * The ltr and rtl hints are separate identifiers, and nothing in this class chooses
         * between them by layout direction.
         */
        public static final int mz_sdk_shortcut_swipe_hint_ltr = 2131165233;
        public static final int mz_sdk_shortcut_swipe_hint_rtl = 2131165234;
        public static final int mz_sdk_shortcut_drag_hint = 2131165232;
        public static final int mz_sdk_promoted_by = 2131165231;
        public static final int mz_sdk_share_message = 2131165260;
        public static final int mz_sdk_magazine_sandbox_url = 2131165258;
        public static final int mz_sdk_reporting_url = 2131165259;
        public static final int mz_sdk_notice_share = 2131165229;
        public static final int mz_sdk_notice_snooze = 2131165230;
        public static final int mz_sdk_app_name = 2131165257;
        public static final int mz_sdk_synchronization_url = 2131165261;
        public static final int mz_sdk_no_connection_message = 2131165226;
        public static final int mz_sdk_no_connection_message_title = 2131165227;
        public static final int mz_sdk_no_connection_refresh_button = 2131165228;
        public static final int mz_sdk_app_not_installed = 2131165225;
    }

    /**
     * Layout identifiers, including paired ltr and rtl shortcut hint layouts and several notice
     * layouts that share the suffix _1.
     */
    public static final class LayoutIds {
        public static final int mz_sdk_notice_normal_layout_1 = 2130968606;
        public static final int mz_sdk_notice_big_layout_1 = 2130968603;
        public static final int mz_sdk_notice_heads_up_layout_1 = 2130968604;
        public static final int mz_sdk_notice_heads_up_support_layout_1 = 2130968605;
        public static final int mz_sdk_shortcut_hint_layout_ltr = 2130968607;
        public static final int mz_sdk_shortcut_hint_layout_rtl = 2130968608;
        public static final int mz_sdk_webview_dialog = 2130968609;
        public static final int mz_sdk_webview_error_layout = 2130968610;
        public static final int mz_sdk_webview_layout = 2130968611;
    }

    /**
     * These fields hold identifiers of integer resources, not the recovery delay or the animation
     * time themselves. Those values come from the resources at run time.
     */
    public static final class IntegerIds {
        public static final int mz_sdk_ns_recovery_delay = 2131623940;
        public static final int mz_sdk_shortcut_in_anim_time = 2131623941;
    }

    /**
     * View identifiers. This class records no link between a view identifier and the layout that
     * contains it, so only the names tie them together.
     */
    public static final class IdIds {
        public static final int mz_sdk_content_box = 2131558499;
        public static final int mz_sdk_delimiter = 2131558502;
        public static final int mz_sdk_share = 2131558506;
        public static final int mz_sdk_shadow = 2131558507;
        public static final int mz_sdk_info_box = 2131558504;
        public static final int mz_sdk_icon = 2131558497;
        public static final int mz_sdk_app_icon = 2131558498;
        public static final int mz_sdk_category = 2131558500;
        public static final int mz_sdk_time = 2131558501;
        public static final int mz_sdk_description = 2131558503;
        public static final int mz_sdk_snooze = 2131558505;
        public static final int mz_sdk_title = 2131558508;
        public static final int mz_sdk_button = 2131558509;
        public static final int mz_sdk_close_dialog = 2131558510;
        public static final int mz_sdk_error_view = 2131558511;
        public static final int mz_sdk_no_connection_icon = 2131558512;
        public static final int mz_sdk_no_connection_title = 2131558513;
        public static final int mz_sdk_no_connection_delimiter = 2131558514;
        public static final int mz_sdk_no_connection_message = 2131558515;
        public static final int mz_sdk_no_connection_btn_box = 2131558516;
        public static final int mz_sdk_refresh_button = 2131558517;
        public static final int mz_sdk_swipe_to_refresh_container = 2131558518;
        public static final int mz_sdk_webview = 2131558519;
        public static final int mz_sdk_webview_progress = 2131558520;
        public static final int mz_sdk_animated_dots = 2131558521;
    }

    /**
     * Drawable identifiers. The selector entries and the normal and pressed images named alongside
     * them are independent constants here, so changing one does not change the others.
     */
    public static final class DrawableIds {
        public static final int mz_sdk_notice_big_bottom_gradient = 2130837622;
        public static final int mz_sdk_notice_big_delimiter_gradient = 2130837623;
        public static final int mz_sdk_notice_normal_icon_shadow = 2130837624;
        public static final int mz_sdk_icon_share = 2130837618;
        public static final int mz_sdk_icon_share_small = 2130837619;
        public static final int mz_sdk_icon_snooze_small = 2130837620;
        public static final int mz_sdk_ic_notice_small = 2130837614;
        public static final int mz_sdk_ad_button_close_normal = 2130837609;
        public static final int mz_sdk_ad_button_close_pressed = 2130837610;
        public static final int mz_sdk_ad_close_button_selector = 2130837611;
        public static final int mz_sdk_ic_logo_outbrain = 2130837612;
        public static final int mz_sdk_ic_notification_close = 2130837615;
        public static final int mz_sdk_nc_refresh_btn_selector = 2130837621;
        public static final int mz_sdk_ic_no_connection = 2130837613;
        public static final int mz_sdk_ic_refresh_btn_normal = 2130837616;
        public static final int mz_sdk_ic_refresh_btn_pressed = 2130837617;
        public static final int mz_sdk_webview_progress_bar_drawable = 2130837634;
        public static final int mz_sdk_progress_bar_background = 2130837625;
        public static final int mz_sdk_shortcut_scroller_bg = 2130837626;
        public static final int mz_sdk_shortcut_tutorial_bg_ltr = 2130837627;
        public static final int mz_sdk_shortcut_tutorial_bg_rtl = 2130837628;
        public static final int mz_sdk_shortcut_tutorial_btn_ok = 2130837629;
        public static final int mz_sdk_shortcut_tutorial_ic_drag = 2130837630;
        public static final int mz_sdk_shortcut_tutorial_ic_swipe_ltr = 2130837631;
        public static final int mz_sdk_shortcut_tutorial_ic_swipe_rtl = 2130837632;
        public static final int mz_sdk_template_c_gradient_drawable = 2130837633;
    }

    /**
     * Dimension identifiers. The sizes themselves are resource values, not these ints.
     */
    public static final class DimenIds {
        public static final int mz_sdk_animated_dot_radius = 2131230799;
        public static final int mz_sdk_notification_layout_c_height = 2131230800;
        public static final int mz_sdk_notification_layout_c_width = 2131230801;
        public static final int mz_sdk_notification_layout_e_height = 2131230802;
        public static final int mz_sdk_notification_layout_e_width = 2131230803;
        public static final int mz_sdk_shortcut_container_expanded_width = 2131230804;
        public static final int mz_sdk_shortcut_container_height = 2131230805;
        public static final int mz_sdk_shortcut_container_touch_limit_v18 = 2131230806;
        public static final int mz_sdk_shortcut_container_width = 2131230807;
        public static final int mz_sdk_shortcut_hint_container_height = 2131230808;
        public static final int mz_sdk_shortcut_hint_container_width = 2131230809;
    }

    /**
     * Color identifiers. The eight animated dot colors are separate constants from the palette
     * entry in ArrayIds, and nothing here keeps the two in step.
     */
    public static final class ColorIds {
        public static final int mz_sdk_animated_dot_1 = 2131492916;
        public static final int mz_sdk_animated_dot_2 = 2131492917;
        public static final int mz_sdk_animated_dot_3 = 2131492918;
        public static final int mz_sdk_animated_dot_4 = 2131492919;
        public static final int mz_sdk_animated_dot_5 = 2131492920;
        public static final int mz_sdk_animated_dot_6 = 2131492921;
        public static final int mz_sdk_animated_dot_7 = 2131492922;
        public static final int mz_sdk_animated_dot_8 = 2131492923;
        public static final int mz_sdk_progress_color = 2131492924;
        public static final int mz_sdk_shortcut_bg_color = 2131492925;
    }

    /**
     * Boolean resource identifiers. Several names end in def_value, but the default is the boolean
     * stored in the resource, not the identifier held here.
     */
    public static final class BoolIds {
        public static final int mz_sdk_keep_alive_activity_enabled = 2131361797;
        public static final int mz_sdk_loc_params_reporting_allowed_by_sdk_default = 2131361798;
        public static final int mz_sdk_shortcut_drag_hint_enabled_def_value = 2131361799;
        public static final int mz_sdk_shortcut_swipe_hint_enabled_def_value = 2131361800;
        public static final int mz_sdk_silent_upgrade_allowed_master = 2131361801;
        public static final int mz_sdk_start_god_mode_enabled = 2131361802;
        public static final int mz_sdk_synchronization_enabled_def_value = 2131361803;
        public static final int mz_sdk_web_ad_trigger_enabled_def_value = 2131361804;
    }

    /**
     * Array identifier group with a single entry.
     */
    public static final class ArrayIds {
        public static final int mz_sdk_animated_dots_palette = 2131427328;
    }

    /**
     * Animation identifiers, listed out of numeric order. The interpolator_tension entry is kept
     * in this group as it stands.
     */
    public static final class AnimIds {
        public static final int mz_sdk_shortcut_slide_out_right = 2131034128;
        public static final int mz_sdk_shortcut_slide_in_left = 2131034125;
        public static final int mz_sdk_fade_in = 2131034122;
        public static final int mz_sdk_fade_out = 2131034123;
        public static final int mz_sdk_overshoot_interpolator_tension = 2131034124;
        public static final int mz_sdk_shortcut_slide_in_right = 2131034126;
        public static final int mz_sdk_shortcut_slide_out_left = 2131034127;
    }
}
