package app.functionalmap;

/**
 * The page type of the functional map; it stands for the page in the positioning preferences
 */
public class FunctionalMap {
}
