package app.user;

/**
 * The page type of the visitor's own page; it stands for the page in the positioning preferences
 */
public class UserPage {
}
