/**
 * Groups three package-visible strings, title, subtitle and hint, with no behavior.
 */
public final class ItemLabels {
    String title;
    String subtitle;
    String hint;
}
