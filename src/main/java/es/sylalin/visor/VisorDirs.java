/*
 * Names the folders the viewer uses: the fixed folder of recorded klf files, the folder for
 * imported copies and an internal cache folder. Both methods create their folder when it is
 * missing before returning it.
 */
package es.sylalin.visor;

import android.content.Context;

import java.io.File;

/**
 * Carpetas donde el visor busca y guarda los klf.
 */
public final class VisorDirs {

    /** Carpeta de los klf grabados; leerla requiere acceso al almacenamiento. **/
    public static final File KLF_DIR = new File("/storage/emulated/0/Documents/HorizonSonar");

    private VisorDirs() {
    }

    /** Carpeta para las copias de los ficheros importados con el selector. */
    public static File imports(Context c) {
        // When external app storage is unavailable (null), the app's internal files folder is used
        // instead.
        File dir = c.getExternalFilesDir("importados");
        if (dir == null) dir = new File(c.getFilesDir(), "importados");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** Carpeta de caché interna del visor. */
    public static File cache(Context c) {
        File dir = new File(c.getFilesDir(), "visorcache");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }
}
