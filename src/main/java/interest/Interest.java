package interest;

/**
 * An interest a visitor can choose; the class also stands for the interests page in the positioning preferences
 */
public class Interest {
}
