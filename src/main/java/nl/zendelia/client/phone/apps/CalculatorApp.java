/*
 * Implements a four-function calculator on BigDecimal, driven by on-screen buttons and the
 * keyboard. Both input paths end in press, which changes the display string, stored left operand,
 * pending operator, fresh flag and error flag, then refreshes. Keyboard input also sets a 150 ms
 * flash highlight that build draws and tick removes. Results pass through format, which rounds to
 * 12 significant digits, while group only adds thousands spaces for display.
 */
package nl.zendelia.client.phone.apps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.ui.UiKit;

import org.lwjgl.glfw.GLFW;

/** A calculator: digit entry, chained binary operations, sign/percent, AC. */
public class CalculatorApp extends PhoneApp {
    /**
     * Text of the number being entered or the last result, parsed with new BigDecimal wherever it
     * is used.
     */
    private String display = "0";
    /**
     * Left operand, null when no operation is pending.
     */
    private BigDecimal stored;
    /**
     * Pending operator as the button's own character (÷, ×, − or +), 0 when none. compute matches
     * on the same characters.
     */
    private char op;
    /**
     * True when the next digit should replace the display instead of appending to it.
     */
    private boolean fresh = true;
    /**
     * Set by division by zero. While set, press ignores every key but AC.
     */
    private boolean error;
    private String flashKey;
    private long flashAt;

    @Override
    public String id() {
        return "calculator";
    }

    @Override
    protected void build(LinearLayout col) {
        int gap = 4;
        // Four keys and three gaps fill the width, so w=200 gives (200-12)/4=47. The keypad height
        // is then 47*5+4*4=251.
        int key = (w - 3 * gap) / 4;
        int keypad = key * 5 + gap * 4;

        String shown = error ? Component.translatable("smartphone.calc.error").getString() : group(display);
        // Scales the display text to fit the width minus 6, clamped to 1.2..3.0. Math.max(1, ...)
        // avoids dividing by a zero text width.
        float scale = Math.max(1.2f, Math.min(3.0f, (float) (w - 6) / Math.max(1, font.width(shown))));
        UiKit.Label label = new UiKit.Label(Component.literal(shown), UiKit.TEXT, w).scale(scale);

        // The spacer pushes the display and keypad to the bottom and shrinks to 0 on short
        // screens.
        int spacer = Math.max(0, h - keypad - label.getHeight() - 8);
        col.addChild(SpacerElement.height(spacer));

        LinearLayout disp = LinearLayout.horizontal();
        // Right-aligns the display by filling the space to its left.
        disp.addChild(SpacerElement.width(Math.max(0, w - label.getWidth())));
        disp.addChild(label);
        col.addChild(disp, s -> s.paddingBottom(4));

        String[][] layout = {
                {"AC", "±", "%", "÷"},
                {"7", "8", "9", "×"},
                {"4", "5", "6", "−"},
                {"1", "2", "3", "+"},
                {"0", ".", "="}
        };
        for (String[] row : layout) {
            LinearLayout r = LinearLayout.horizontal().spacing(gap);
            for (String k : row) {
                // Zero spans two keys plus the gap, so the four-item last row lines up with the
                // other rows.
                boolean wide = k.equals("0");
                UiKit.Style st;
                int color;
                if ("÷×−+=".contains(k)) {
                    st = UiKit.Style.FILLED;
                    // The pending operator is brightened while waiting for its second operand.
                    color = (op != 0 && fresh && k.charAt(0) == op)
                            ? UiKit.shade(UiKit.ORANGE, 1.4f) : UiKit.ORANGE;
                } else if (k.equals("AC") || k.equals("±") || k.equals("%")) {
                    st = UiKit.Style.FILLED;
                    color = UiKit.isLight() ? 0xFFC7C7CC : 0xFFA5A5A5;
                } else {
                    st = UiKit.Style.FILLED;
                    color = UiKit.isLight() ? 0xFFE3E3E8 : 0xFF333333;
                }
                // Keys pressed on the keyboard are briefly brightened for 150 ms.
                if (k.equals(flashKey) && System.currentTimeMillis() - flashAt < 150) {
                    color = UiKit.shade(color, 1.45f);
                }
                r.addChild(
                        new UiKit.Button(wide ? key * 2 + gap : key, key, Component.literal(k), st, color, () -> press(k))
                                .radius(key / 2));
            }
            col.addChild(r);
        }
    }

    @Override
    protected boolean charTyped(CharacterEvent event) {
        // Maps typed characters onto button labels. '-' becomes the "−" symbol used by press and
        // compute, and ',' is also accepted as the decimal point.
        String k = switch (event.codepoint()) {
            case '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' -> Character.toString(event.codepoint());
            case '+' -> "+";
            case '-' -> "−";
            case '*', 'x', 'X' -> "×";
            case '/', ':' -> "÷";
            case '.', ',' -> ".";
            case '%' -> "%";
            case '=' -> "=";
            case 'c', 'C' -> "AC";
            default -> null;
        };
        if (k == null) return false;
        keyboard(k);
        return true;
    }

    @Override
    protected boolean keyPressed(KeyEvent event) {
        // Fixed keys are compared directly here; they map to "=", backspace and clear.
        switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> keyboard("=");
            case GLFW.GLFW_KEY_BACKSPACE -> backspace();
            case GLFW.GLFW_KEY_DELETE -> keyboard("AC");
            default -> {
                return false;
            }
        }
        return true;
    }

    private void keyboard(String k) {
        flashKey = k;
        flashAt = System.currentTimeMillis();
        UiKit.click();
        press(k);
    }

    private void backspace() {
        // A result or untouched entry can't be edited.
        if (error || fresh) return;
        // Drops the last character. A single character or a sign plus one digit, such as "-5",
        // becomes "0", and "12" becomes "1".
        display = display.length() > 1 && !(display.length() == 2 && display.startsWith("-"))
                ? display.substring(0, display.length() - 1) : "0";
        if (display.equals("0")) fresh = true;
        phone.refresh();
    }

    @Override
    protected void tick() {
        // Clears the flash once 150 ms have passed and rebuilds so the highlight disappears.
        if (flashKey != null && System.currentTimeMillis() - flashAt >= 150) {
            flashKey = null;
            phone.refresh();
        }
    }

    /** Inserts a space between thousands groups of the integer part. */
    private static String group(String s) {
        try {
            // Scientific notation and a trailing dot are returned as-is. Parsing "12." would print
            // "12" and hide the dot being typed.
            if (s.contains("E") || s.endsWith(".")) return s;
            BigDecimal d = new BigDecimal(s);
            String plain = d.toPlainString();
            int dot = plain.indexOf('.');
            String intPart = dot < 0 ? plain : plain.substring(0, dot);
            String frac = dot < 0 ? "" : plain.substring(dot);
            boolean neg = intPart.startsWith("-");
            if (neg) intPart = intPart.substring(1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < intPart.length(); i++) {
                // A space goes before each digit whose remaining count is a multiple of three. For
                // example, "-1234567.5" becomes "-1 234 567.5".
                if (i > 0 && (intPart.length() - i) % 3 == 0) sb.append(' ');
                sb.append(intPart.charAt(i));
            }
            return (neg ? "-" : "") + sb + frac;
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private void press(String k) {
        // In the error state only AC gets through.
        if (error && !k.equals("AC")) return;
        switch (k) {
            case "AC" -> {
                display = "0";
                stored = null;
                op = 0;
                fresh = true;
                error = false;
            }
            // Toggles a leading minus, and zero stays unsigned. fresh is left unchanged.
            case "±" -> display = display.startsWith("-") ? display.substring(1)
                    : display.equals("0") ? "0" : "-" + display;
            // Divides by 100 with 16-digit precision and reformats, so "50" becomes "0.5".
            case "%" -> display = format(new BigDecimal(display).divide(BigDecimal.valueOf(100), MathContext.DECIMAL64));
            case "." -> {
                // A dot after a result starts a new "0.". Otherwise only one dot is added.
                if (fresh) {
                    display = "0.";
                    fresh = false;
                } else if (!display.contains(".")) {
                    display = display + ".";
                }
            }
            case "=" -> {
                // Evaluates only with a pending operation, then clears it, so a second "=" does
                // nothing and the result stays shown as fresh.
                if (op != 0 && stored != null) {
                    compute();
                    op = 0;
                    stored = null;
                    fresh = true;
                }
            }
            case "÷", "×", "−", "+" -> {
                // Chains operations: after 2 + 3, pressing × first evaluates to 5 and stores it.
                // Pressing operators back to back while fresh only replaces the operator.
                if (op != 0 && stored != null && !fresh) compute();
                stored = new BigDecimal(display);
                op = k.charAt(0);
                fresh = true;
            }
            default -> { // digit
                // A digit replaces a result or a lone "0". Otherwise it is appended while the
                // count of digits, ignoring sign and dot, is below 12.
                if (fresh || display.equals("0")) {
                    display = k;
                    fresh = false;
                } else if (display.replace("-", "").replace(".", "").length() < 12) {
                    display = display + k;
                }
            }
        }
        phone.refresh();
    }

    /**
     * Applies the pending operator with stored on the left and the display on the right, and the
     * default branch is division. A zero divisor sets the error flag and leaves the display
     * unchanged, while DECIMAL64 lets 1÷3 end instead of throwing.
     */
    private void compute() {
        BigDecimal b = new BigDecimal(display);
        BigDecimal r;
        switch (op) {
            case '+' -> r = stored.add(b);
            case '−' -> r = stored.subtract(b);
            case '×' -> r = stored.multiply(b);
            default -> {
                if (b.signum() == 0) {
                    error = true;
                    return;
                }
                r = stored.divide(b, MathContext.DECIMAL64);
            }
        }
        display = format(r);
    }

    private static String format(BigDecimal d) {
        // Rounds to 12 significant digits half-up and strips trailing zeros. Magnitudes from 1e12
        // up use scientific toString, and smaller ones plain text, so 1÷3 shows as 0.333333333333.
        BigDecimal r = d.round(new MathContext(12, RoundingMode.HALF_UP)).stripTrailingZeros();
        String s = r.abs().compareTo(new BigDecimal("1e12")) >= 0 ? r.toString() : r.toPlainString();
        return s.equals("-0") ? "0" : s;
    }
}
