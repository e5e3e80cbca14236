package common.text.check;

// Tells whether a text is a number
public class NumberCheck {

    public static boolean isNumber(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }
}
