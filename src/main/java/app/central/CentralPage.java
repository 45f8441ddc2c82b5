package app.central;

/**
 * The page type of the central page; it stands for the page in the positioning preferences
 */
public class CentralPage {
}
