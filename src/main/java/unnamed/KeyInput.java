package unnamed;

/**
 * Key state kept as bitmasks: keys pressed since the last reset and keys
 * currently held down.
 */
public final class KeyInput {

    /**
     * Bits 1-512 are number keys, 1024-16384 are game directions and fire, 32768 and 65536 the
     * soft keys.
     */
    private static int  pressedBits = 0;
    private static int  heldBits = 0;
    
    /** Set once a press has been reported, until the next press or reset */
    private static boolean pressConsumed = false;

    public final void press(int keyCode) {
        pressedBits |= keyToBit(keyCode);
        // Held state gains all pressed bits, not only this key's, until each is released.
        heldBits |= pressedBits;
        pressConsumed = false;
    }

    public final void release(int keyCode) {
        heldBits &= ~keyToBit(keyCode);
    }

    private static boolean consumePressed(int mask) {
        // Only one press check succeeds per press; later checks return false until a new press or
        // reset.
        if (pressConsumed) {
            return false;
        }
        
        if((pressedBits & mask) > 0) {
            pressConsumed = true;
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean isHeld(int mask) {
        if((heldBits & mask) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetPressed() {
        pressedBits = 0;
        pressConsumed = false;
    }
    
    public static void resetHeld() { 
        heldBits = 0; 
    }

    private static int keyToBit(int keyCode) {
        // Key codes are compared by absolute value, so negative platform codes map the same as
        // positive ones.
        if (MathUtil.abs(keyCode) == 6) return 32768;
        if (MathUtil.abs(keyCode) == 7) return 65536;

        switch(MathUtil.abs(keyCode)) {
            case 1:  return 4096;
            case 2:  return 8192;
            case 3:  return 1024;
            case 4:  return 2048;
            case 5:  return 16384;
            
            case 48: return 512;
            case 49: return 1;
            case 50: return 2;
            case 51: return 4;
            case 52: return 8;
            case 53: return 16;
            case 54: return 32;
            case 55: return 64;
            case 56: return 128;
            case 57: return 256;
        }
        
        // An unknown key sets no bit.
        return 0;
    }
    
    /** True for the first check after a press; a successful check consumes the press */
    public static boolean wasUpPressed()     { return consumePressed(4098); }
    public static boolean wasDownPressed()   { return consumePressed(8320); }
    public static boolean wasLeftPressed()   { return consumePressed(1032); }
    public static boolean wasRightPressed()  { return consumePressed(2080); }
    public static boolean wasFirePressed()   { return consumePressed(16400); }
    /**
     * Matches fire, the 5 key and the left soft key.
     */
    public static boolean wasAcceptPressed() { return consumePressed(49168); }
    
    public final boolean isUpHeld()     { return isHeld(4098); }
    public final boolean isDownHeld()   { return isHeld(8320); }
    public final boolean isLeftHeld()   { return isHeld(1032); }
    public final boolean isRightHeld()  { return isHeld(2080); }

    /** True for the first check after a press; a successful check consumes the press */
    public static boolean wasLeftSoftPressed()  { return consumePressed(32768); }
    public static boolean wasRightSoftPressed() { return consumePressed(65536); }

    /** Returns the digit of the single pressed number key, or -1 if none or already consumed.
     *  Bit 512 -> 0, bit 1 -> 1, ..., bit 256 -> 9 */
    public static int pollPressedKey() {
        if (pressConsumed) return -1;
        // Only a single number key works; any other combination of bits returns -1.
        switch (pressedBits) {
            case 1:   pressConsumed = true; return 1;
            case 2:   pressConsumed = true; return 2;
            case 4:   pressConsumed = true; return 3;
            case 8:   pressConsumed = true; return 4;
            case 16:  pressConsumed = true; return 5;
            case 32:  pressConsumed = true; return 6;
            case 64:  pressConsumed = true; return 7;
            case 128: pressConsumed = true; return 8;
            case 256: pressConsumed = true; return 9;
            case 512: pressConsumed = true; return 0;
            default:  return -1;
        }
    }
}
