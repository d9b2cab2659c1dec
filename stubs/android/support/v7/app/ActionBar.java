/*
 * Stand-in for the support library's ActionBar (members under their obfuscated names), written
 * for this project: a thin wrapper around the framework android.app.ActionBar.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home/logo area. */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** setDisplayUseLogoEnabled. */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setDisplayHomeAsUpEnabled: the "up" arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled: makes home clickable (android.R.id.home). */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setTitle from a string resource. */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
