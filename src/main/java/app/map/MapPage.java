package app.map;

/**
 * The page type of the map; it stands for the page in the positioning preferences
 */
public class MapPage {
}
