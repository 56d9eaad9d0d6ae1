/*
 * Stand-in for the string-hiding runtime com.xshield.dc: each String method answers its int
 * argument as text; the methods that take an object do nothing. It decodes nothing.
 */
package com.xshield;

public final class dc {
    private dc() {
    }

    public static String _ˎȎʍ(int id) {
        return String.valueOf(id);
    }

    public static String _̒ʓ͓͒(int id) {
        return String.valueOf(id);
    }

    public static String _̓ȏƒǑ(int id) {
        return String.valueOf(id);
    }

    public static String _̔ɏƌȍ(int id) {
        return String.valueOf(id);
    }

    public static String _͎ɍɒ_(int id) {
        return String.valueOf(id);
    }

    public static String _͑_̌ǎ(int id) {
        return String.valueOf(id);
    }

    public static String Əˑɓ_(int id) {
        return String.valueOf(id);
    }

    public static String ǌƑˎˌ(int id) {
        return String.valueOf(id);
    }

    public static String ǓƓʎʌ(int id) {
        return String.valueOf(id);
    }

    public static String ȌȎ_̒(int id) {
        return String.valueOf(id);
    }

    public static String Ȍ̏ǌȏ(int id) {
        return String.valueOf(id);
    }

    public static String Ɏ̑ˎƓ(int id) {
        return String.valueOf(id);
    }

    public static String ʍ͎̌ˌ(int id) {
        return String.valueOf(id);
    }

    public static String ʎɎǒˏ(int id) {
        return String.valueOf(id);
    }

    public static String ʏ͔ǌɑ(int id) {
        return String.valueOf(id);
    }

    public static String ʒʔ̔Ɠ(int id) {
        return String.valueOf(id);
    }

    public static void _͎͎Ǒʓ(Object target) {
    }

    public static void ɔǒ̏Ȍ(Object target) {
    }
}
