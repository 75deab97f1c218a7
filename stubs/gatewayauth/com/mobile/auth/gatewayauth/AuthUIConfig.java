/*
 * Stand-in for the carrier one-tap login SDK (not served by any registry): how the login page
 * looks. The stand-in's page shows the title bar, the app's privacy entries, the page and login
 * button backgrounds, the dialog size and the opening animation; the other settings are taken and
 * not drawn, as the page has no logo, slogan, number field or checkbox.
 */
package com.mobile.auth.gatewayauth;

public class AuthUIConfig implements Cloneable {
    boolean navHidden;
    String navText = "";
    int navColor;
    int navTextColor;
    String[] appPrivacyOne = new String[2];
    String[] appPrivacyTwo = new String[2];
    String pageBackgroundPath;
    String logBtnBackgroundPath;
    int logBtnWidth;
    int logBtnHeight;
    int dialogWidth;
    int dialogHeight;
    String pageInAnimation;

    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        public Builder setNavHidden(boolean hidden) { config.navHidden = hidden; return this; }
        public Builder setNavText(String text) { config.navText = text; return this; }
        public Builder setNavColor(int color) { config.navColor = color; return this; }
        public Builder setNavTextColor(int color) { config.navTextColor = color; return this; }
        public Builder setAppPrivacyOne(String name, String url) { config.appPrivacyOne = new String[] { name, url }; return this; }
        public Builder setAppPrivacyTwo(String name, String url) { config.appPrivacyTwo = new String[] { name, url }; return this; }
        public Builder setPageBackgroundPath(String drawableName) { config.pageBackgroundPath = drawableName; return this; }
        public Builder setLogBtnBackgroundPath(String drawableName) { config.logBtnBackgroundPath = drawableName; return this; }
        public Builder setLogBtnWidth(int dp) { config.logBtnWidth = dp; return this; }
        public Builder setLogBtnHeight(int dp) { config.logBtnHeight = dp; return this; }
        public Builder setDialogWidth(int dp) { config.dialogWidth = dp; return this; }
        public Builder setDialogHeight(int dp) { config.dialogHeight = dp; return this; }
        public Builder setAuthPageActIn(String enterAnim, String exitAnim) { config.pageInAnimation = enterAnim; return this; }

        public Builder setCheckboxHidden(boolean hidden) { return this; }
        public Builder setLogoHidden(boolean hidden) { return this; }
        public Builder setSloganHidden(boolean hidden) { return this; }
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setNumberFieldOffsetX(int dp) { return this; }
        public Builder setNumberLayoutGravity(int gravity) { return this; }
        public Builder setNumberSizeDp(int dp) { return this; }
        public Builder setNumFieldOffsetY(int dp) { return this; }
        public Builder setLogBtnOffsetY(int dp) { return this; }
        public Builder setLogBtnOffsetX(int dp) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int dp) { return this; }
        public Builder setLogBtnLayoutGravity(int gravity) { return this; }
        public Builder setDialogBottom(boolean bottom) { return this; }
        public Builder setAuthPageActOut(String enterAnim, String exitAnim) { return this; }
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }
        public Builder setProtocolGravity(int gravity) { return this; }
        public Builder setScreenOrientation(int orientation) { return this; }

        /**
         * A snapshot: later setter calls do not change a config already created.
         */
        public AuthUIConfig create() {
            try {
                return (AuthUIConfig) config.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
