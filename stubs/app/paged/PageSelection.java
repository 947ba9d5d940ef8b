package app.paged;

/**
 * Stand-in for the outside PDF viewer library's search result (MuPDF's SearchTaskResult): the one
 * highlighted selection, tied to the page index it is on; null when there is none.
 */
public class PageSelection {
    public static PageSelection current;

    public int page;
}
