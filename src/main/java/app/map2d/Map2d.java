package app.map2d;

/**
 * The page type of the 2D hall map; it stands for the page in the positioning preferences
 */
public class Map2d {
}
