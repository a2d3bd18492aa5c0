package es.sylalin.visor3d;

/** Colores de paso (ARGB opacos) para dibujar en degradado una paleta del ecograma. */
final class Echo2DColors {
    private Echo2DColors() {}

    /**
     * Nine evenly spaced samples, amplitude 0 to 255, of the colour table of palette palIndex
     * (index into Echo2D.PALETTE_IDS), for a LinearGradient with even positions.
     */
    static int[] of(int palIndex) {
        int[] table = Echo2D.colorTable(palIndex);
        int[] out = new int[9];
        // Example: sample 4 reads amplitude 128.
        for (int i = 0; i < out.length; i++) out[i] = 0xFF000000 | table[Math.min(255, i * 32)];
        return out;
    }
}
