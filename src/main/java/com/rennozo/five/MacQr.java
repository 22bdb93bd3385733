/*
 * Draws the device MAC as a version-1 (21×21) QR code and shows it in a dialog with a copy button.
 * encode() packs the UTF-8 text into 19 data bytes and adds 7 Reed-Solomon bytes. It places
 * finder, timing and format patterns, then fills the free modules in the standard zigzag with a
 * checkerboard mask. bitmap() scales the matrix to pixels. show() puts the image and the MAC text
 * in a dialog.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

final class MacQr {
  /**
   * Multiplies two bytes in GF(256) bit by bit from the high bit of b. Each shift that pushes bit
   * 7 out is folded back by XOR with 285, so the result stays below 256.
   */
  private static int mul(int a, int b) {
    int product = 0;
    for (int i = 7; i >= 0; i--) product = (product << 1) ^ (((product >>> 7) * 285) ^ ((b >>> i) & 1) * a);
    return product;
  }

  /**
   * Writes value's low count bits MSB-first. The one-element array is a cursor that every call
   * advances.
   */
  private static void put(boolean[] bits, int[] at, int value, int count) {
    for (int i = count - 1; i >= 0; i--) bits[at[0]++] = ((value >>> i) & 1) != 0;
  }

  static boolean[][] encode(String text) {
    byte[] p = text.getBytes(StandardCharsets.UTF_8);
    // Mode (4 bits) and length (8 bits) plus 17 bytes use 148 of the 152 data bits. A 17-character
    // MAC leaves exactly the 4-bit terminator and no pad bytes.
    if (p.length > 17) throw new IllegalArgumentException("QR v1");
    boolean[] b = new boolean[152];
    int[] at = {0};
    put(b, at, 4, 4);
    put(b, at, p.length, 8);
    for (byte x : p) put(b, at, x & 255, 8);
    put(b, at, 0, Math.min(4, 152 - at[0]));
    while (at[0] % 8 != 0) put(b, at, 0, 1);
    // Fills the remaining bytes alternately with 236 and 17 until all 152 bits are used.
    for (int i = 0; at[0] < 152; i++) put(b, at, i % 2 == 0 ? 236 : 17, 8);
    int data[] = new int[26];
    for (int i = 0; i < 19; i++) for (int bit = 0; bit < 8; bit++) data[i] = (data[i] << 1) | (b[i * 8 + bit] ? 1 : 0);
    // Builds the degree-7 generator as the product of (x − 2^i) for i 0..6, with gen[0] the
    // highest coefficient after the leading 1.
    int gen[] = new int[7];
    gen[6] = 1;
    int root = 1;
    for (int i = 0; i < 7; i++) {
      for (int j = 0; j < 7; j++) {
        gen[j] = mul(gen[j], root);
        if (j + 1 < 7) gen[j] ^= gen[j + 1];
      }
      root = mul(root, 2);
    }
    int ec[] = new int[7];
    // Polynomial long division. After the 19 data bytes, ec holds the 7-byte remainder, which
    // becomes bytes 19..25 of data.
    for (int i = 0; i < 19; i++) {
      int d = data[i] ^ ec[0];
      System.arraycopy(ec, 1, ec, 0, 6);
      ec[6] = 0;
      for (int j = 0; j < 7; j++) ec[j] ^= mul(gen[j], d);
    }
    System.arraycopy(ec, 0, data, 19, 7);
    // m holds the dark modules. r marks modules already claimed by patterns, so data placement
    // skips them.
    boolean[][] m = new boolean[21][21], r = new boolean[21][21];
    finder(m, r, 0, 0);
    finder(m, r, 14, 0);
    finder(m, r, 0, 14);
    for (int i = 8; i < 13; i++) {
      set(m, r, 6, i, i % 2 == 0);
      set(m, r, i, 6, i % 2 == 0);
    }
    format(m, r);
    int k = 0;
    // Walks two-column strips from the right edge, alternating up and down. Column 6 is skipped
    // because it holds the vertical timing pattern. Bits past 208 are written as 0.
    for (int x = 20; x >= 1; x -= 2) {
      if (x == 6) x--;
      for (int row = 0; row < 21; row++) {
        int y = (((x + 1) & 2) == 0) ? 20 - row : row;
        for (int dx = 0; dx < 2; dx++) {
          int cx = x - dx;
          if (r[y][cx]) continue;
          boolean bit2 = k < 208 && (((data[k / 8] >>> (7 - k % 8)) & 1) != 0);
          k++;
          m[y][cx] = bit2 ^ (((cx + y) % 2) == 0);
        }
      }
    }
    return m;
  }

  private static void set(boolean[][] m, boolean[][] r, int x, int y, boolean v) {
    if (x >= 0 && x < 21 && y >= 0 && y < 21) {
      m[y][x] = v;
      r[y][x] = true;
    }
  }

  /**
   * Draws a 9×9 block around a 7×7 finder. Chebyshev distance from the centre is light at 2 and at
   * 4 (the separator), dark otherwise. set() clips cells outside the grid.
   */
  private static void finder(boolean[][] m, boolean[][] r, int ox, int oy) {
    for (int y = -1; y <= 7; y++) {
      for (int x = -1; x <= 7; x++) {
        int d = Math.max(Math.abs(x - 3), Math.abs(y - 3));
        set(m, r, ox + x, oy + y, d != 2 && d != 4);
      }
    }
  }

  private static void format(boolean[][] m, boolean[][] r) {
    int d = 8;
    // Computes the 10-bit remainder for the 5 format bits 8 by shifting ten times and XORing 1335
    // whenever a bit overflows past bit 9. The result is then masked with 21522.
    for (int i = 0; i < 10; i++) d = (d << 1) ^ ((d >>> 9) * 1335);
    int f = ((8 << 10) | d) ^ 21522;
    for (int i = 0; i <= 5; i++) set(m, r, 8, i, ((f >>> i) & 1) != 0);
    set(m, r, 8, 7, ((f >>> 6) & 1) != 0);
    set(m, r, 8, 8, ((f >>> 7) & 1) != 0);
    set(m, r, 7, 8, ((f >>> 8) & 1) != 0);
    for (int i = 9; i < 15; i++) set(m, r, 14 - i, 8, ((f >>> i) & 1) != 0);
    for (int i = 0; i < 8; i++) set(m, r, 20 - i, 8, ((f >>> i) & 1) != 0);
    for (int i = 8; i < 15; i++) set(m, r, 8, i + 6, ((f >>> i) & 1) != 0);
    set(m, r, 8, 13, true);
  }

  static Bitmap bitmap(String text) {
    boolean[][] q = encode(text);
    // Each module is 8 px with a 4-module white border on every side: (21 + 8) × 8 = 232 px
    // square.
    int m = 8, s = (21 + 8) * m;
    Bitmap bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    for (int y = 0; y < 21; y++) {
      for (int x = 0; x < 21; x++) {
        if (!q[y][x]) continue;
        for (int py = 0; py < m; py++)
          for (int px = 0; px < m; px++) bitmap.setPixel((x + 4) * m + px, (y + 4) * m + py, Color.BLACK);
      }
    }
    return bitmap;
  }

  static void show(Activity activity, ApiClient api) {
    LinearLayout l = Ui.column(activity);
    l.setGravity(Gravity.CENTER);
    Ui.pad(l, 24);
    ImageView qr = new ImageView(activity);
    qr.setImageBitmap(bitmap(api.mac()));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(activity, 232), Ui.dp(activity, 232));
    l.addView(qr, p);
    TextView t = Ui.text(activity, api.mac(), 21, 0xffffffff);
    t.setGravity(Gravity.CENTER);
    l.addView(t);
    new PremiumDialogs.Builder(activity)
        .setTitle("MAC para ativação")
        .setView(l)
        .setPositiveButton("Fechar", null)
        .setNeutralButton("Copiar MAC", (d, w) -> {
          ClipboardManager cb = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
          cb.setPrimaryClip(ClipData.newPlainText("MAC rennoZo Five", api.mac()));
        })
        .show();
  }
}
