/*
 * Collects controller state from several input sources and reduces it to a 16-bit joypad bitmask,
 * a four-axis analog array and a pointer triple. Each source stores its own mask under a string
 * id, and mask() ORs them together, so a button stays held while any source still holds it.
 * disconnect() drops every source whose id carries a device prefix, together with that device's
 * stick reading. The static helpers turn Android key codes and axis readings into button indices
 * and direction bits of the same layout.
 */
package com.rennozo.five;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Maps platform inputs to the libretro joypad bitmask. */
public final class RetroInput {
    /**
     * Button indices are bit positions in the mask; bit(A) is 1 << 8 = 256.
     */
    public static final int B = 0, Y = 1, SELECT = 2, START = 3, UP = 4, DOWN = 5,
            LEFT = 6, RIGHT = 7, A = 8, X = 9, L = 10, R = 11, L2 = 12,
            R2 = 13, L3 = 14, R3 = 15;
    /**
     * Indexed by the bit positions above; each entry is the bridge's own id for that button. Read
     * only through bridgeId.
     */
    private static final int[] BRIDGE_IDS = {DOWN, X, RIGHT, LEFT, B, Y, SELECT, START, UP, A, L, R, L2, R2, L3, R3};
    /**
     * Source id to its held-button mask. A zero mask removes the id instead of storing it, and ids
     * starting "device:<n>:" belong to device n for disconnect().
     */
    private final Map<String, Integer> sources = new HashMap<>();
    /**
     * Device id to its latest {leftX, leftY, rightX, rightY} reading; each stick() call replaces
     * the whole array.
     */
    private final Map<Integer, float[]> sticks = new HashMap<>();
    private int pointerX, pointerY;
    private boolean pointerDown;

    public synchronized void source(String id, int mask) {
        // Masking with 0xffff keeps only bits 0 to 15, the range the button indices cover.
        if (mask == 0) sources.remove(id);
        else sources.put(id, mask & 0xffff);
    }

    public synchronized int mask() {
        int value = 0;
        for (int source : sources.values()) value |= source;
        // Opposite directions held at once cancel. For example, one source holds UP (16) and
        // another holds DOWN (32) plus A (256), giving 304; both vertical bits are cleared and 256
        // is returned.
        final int directions = bit(UP) | bit(DOWN);
        if ((value & directions) == directions) value &= ~directions;
        final int horizontal = bit(LEFT) | bit(RIGHT);
        if ((value & horizontal) == horizontal) value &= ~horizontal;
        return value;
    }

    public synchronized void clear() {
        sources.clear();
        sticks.clear();
        // Pointer coordinates are kept; only the pressed flag is reset.
        pointerDown = false;
    }

    public synchronized void disconnect(int deviceId) {
        sticks.remove(deviceId);
        // The trailing colon stops device 1 from also matching the ids of device 10 or 12.
        final String owner = "device:" + deviceId + ":";
        Iterator<String> iterator = sources.keySet().iterator();
        while (iterator.hasNext()) if (iterator.next().startsWith(owner)) iterator.remove();
    }

    public synchronized void stick(int deviceId, float leftX, float leftY, float rightX, float rightY) {
        sticks.put(deviceId, new float[]{leftX, leftY, rightX, rightY});
    }

    public synchronized int[] analog() {
        float[] selected = new float[4];
        // Per axis, the reading with the largest magnitude across devices wins, so a resting stick
        // cannot hide another device's tilt. With no devices, all four axes stay 0.
        for (float[] stick : sticks.values())
            for (int i = 0; i < 4; i++)
                if (Math.abs(stick[i]) > Math.abs(selected[i])) selected[i] = stick[i];
        int[] result = new int[4];
        for (int i = 0; i < 4; i++)
            result[i] = Math.round(Math.max(-1f, Math.min(1f, selected[i])) * 32767f);
        return result;
    }

    public synchronized void pointer(int x, int y, boolean down) {
        // Clamped to ±32767, the same range analog() returns.
        pointerX = Math.max(-32767, Math.min(32767, x));
        pointerY = Math.max(-32767, Math.min(32767, y));
        pointerDown = down;
    }

    public synchronized int[] pointer() {
        return new int[]{pointerX, pointerY, pointerDown ? 1 : 0};
    }

    public static int bridgeId(int button) {
        return button < 0 || button >= 16 ? -1 : BRIDGE_IDS[button];
    }

    public static int bit(int button) {
        return button < 0 || button >= 16 ? 0 : 1 << button;
    }

    public static int direction(float value, float deadZone) {
        // The threshold is clamped to [0.25, 0.8] and must be strictly exceeded. A deadZone of 0.1
        // becomes 0.25, so 0.3 returns 1 and exactly 0.25 returns 0.
        float dead = Math.max(0.25f, Math.min(0.8f, deadZone));
        return value < -dead ? -1 : value > dead ? 1 : 0;
    }

    public static int axes(float xAxis, float yAxis, float hatX, float hatY, float deadZone) {
        // Hat values use the lowest threshold and take priority; the stick decides an axis only
        // where the hat reads neutral. For example, hatX 0 with xAxis -0.9 and deadZone 0.5 yields
        // LEFT.
        int horizontal = direction(hatX, 0.25f);
        int vertical = direction(hatY, 0.25f);
        if (horizontal == 0) horizontal = direction(xAxis, deadZone);
        if (vertical == 0) vertical = direction(yAxis, deadZone);
        int value = 0;
        if (horizontal < 0) value |= bit(LEFT);
        else if (horizontal > 0) value |= bit(RIGHT);
        // Negative vertical values map to UP and positive ones to DOWN, so at most one bit per
        // axis is set.
        if (vertical < 0) value |= bit(UP);
        else if (vertical > 0) value |= bit(DOWN);
        return value;
    }

    public static int androidKey(int keyCode) {
        // Center, Enter and gamepad A all map to A. Any other key code returns -1, which bit()
        // turns into 0 and name() into a dash.
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_DPAD_UP: return UP;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
            case android.view.KeyEvent.KEYCODE_ENTER:
            case android.view.KeyEvent.KEYCODE_BUTTON_A: return A;
            case android.view.KeyEvent.KEYCODE_BUTTON_B: return B;
            case android.view.KeyEvent.KEYCODE_BUTTON_X: return X;
            case android.view.KeyEvent.KEYCODE_BUTTON_Y: return Y;
            case android.view.KeyEvent.KEYCODE_BUTTON_START: return START;
            case android.view.KeyEvent.KEYCODE_BUTTON_SELECT: return SELECT;
            case android.view.KeyEvent.KEYCODE_BUTTON_L1: return L;
            case android.view.KeyEvent.KEYCODE_BUTTON_R1: return R;
            case android.view.KeyEvent.KEYCODE_BUTTON_L2: return L2;
            case android.view.KeyEvent.KEYCODE_BUTTON_R2: return R2;
            case android.view.KeyEvent.KEYCODE_BUTTON_THUMBL: return L3;
            case android.view.KeyEvent.KEYCODE_BUTTON_THUMBR: return R3;
            default: return -1;
        }
    }

    public static String name(int button) {
        String[] names = {"B", "Y", "SELECT", "START", "↑", "↓", "←", "→",
                "A", "X", "L", "R", "L2", "R2", "L3", "R3"};
        return button < 0 || button >= 16 ? "—" : names[button];
    }
}
