/*
 * Holds the viewer's on-screen texts as public static fields and fills them in one of nine
 * languages. initBrand should run before set: set copies NAME into title, and pick rewrites the
 * brand in the texts using NAME as it is at that moment, so calling initBrand later leaves the
 * fields with the old name until set runs again. set asks resolve for a supported language code
 * and uses that code's position in LANGS to pick the matching entry from each translation list.
 * The fields are shared mutable state for all callers and read as null until set has run once.
 */
package es.sylalin.visor;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static-only holder: the language lists, the brand name and every text field live at class level,
 * so one set call changes the texts seen everywhere.
 */
public final class VisorText {

    /**
     * The order here is the index order of every option list in set, which gives Spanish, English,
     * German, Italian, French, Dutch, Romanian, Bulgarian and Polish. A new language needs a text
     * at the same position in every pick call. Otherwise pick clamps to the last entry and shows
     * Polish.
     */
    public static final List<String> LANGS = Arrays.asList(
            "es", "en", "de", "it", "fr", "nl", "ro", "bg", "pl");

    /**
     * Brand shown as the title and substituted into texts by pick. It starts as the default and
     * may be replaced by initBrand.
     */
    public static String NAME = "Sylalin Visor";

    /**
     * Private constructor, so the class is only used through its static members.
     */
    private VisorText() {
    }

    /**
     * Keeps the default brand for the package id checked below. For any other package it builds
     * the brand from the app label, so a label "Acme" gives "Acme Visor". Any Throwable is
     * swallowed, and NAME then keeps whatever value it had.
     */
    public static void initBrand(Context context) {
        try {
            // The literal is the receiver of equals, so a null package name compares false and
            // falls into the label branch instead of throwing.
            if ("es.sylalin.ixvavan".equals(context.getPackageName()))
                NAME = "Sylalin Visor";
            else {
                // A null or empty label leaves NAME unchanged rather than producing a bare "
                // Visor".
                CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
                if (label != null && label.length() > 0)
                    NAME = label + " Visor";
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns only a code listed in LANGS. It tries the given code, then the device language, then
     * "en", so the caller can rely on finding the result in LANGS.
     */
    public static String resolve(String langCode) {
        if (langCode != null) {
            // Trimming and lower-casing with Locale.ROOT keep the result independent of the device
            // locale's case rules, so " DE " becomes "de".
            String code = langCode.trim().toLowerCase(java.util.Locale.ROOT);
            // Keeps just the first two characters, so region tags collapse: "en-US" becomes "en"
            // and "fr_CA" becomes "fr". A one-letter code stays as is and is not found.
            if (code.length() > 2)
                code = code.substring(0, 2);
            // An unsupported code such as "pt-BR" (cut to "pt") is not an error; it falls through
            // to the device language.
            if (LANGS.contains(code))
                return code;
        }
        // The device language is compared exactly as returned, without trimming or cutting. A
        // device in Japanese gets "en" from the last step.
        String device = Locale.getDefault().getLanguage();
        if (LANGS.contains(device))
            return device;
        return "en";
    }

    // Picks the text for the language index and swaps in the current brand name.
    private static String pick(int index, String... options) {
        // Math.min clamps an index past the end to the last option. With nine options, index 8 and
        // index 12 both give options[8]. A negative index would throw, which set prevents with
        // Math.max.
        String value = options[Math.min(index, options.length - 1)];
        // With the default brand the text is returned unchanged. Only the literal "Sylalin Visor"
        // inside a text is ever rebranded.
        if (NAME.equals("Sylalin Visor"))
            return value;
        // For example, with NAME "Acme Visor", "activa el interruptor de Sylalin Visor" becomes
        // "activa el interruptor de Acme Visor".
        return value.replace("Sylalin Visor", NAME);
    }

    /**
     * Each field is overwritten on every set call; before the first call it is null.
     */
    public static String title;
    public static String folder;
    public static String sortDate;
    public static String sortSize;
    public static String onlyBig;
    public static String openFile;
    public static String refresh;
    public static String empty;
    public static String emptyBig;
    public static String permTitle;
    public static String permBody;
    public static String permGrant;
    public static String permPick;
    public static String permLater;
    public static String copying;
    public static String copyFail;
    public static String notFound;
    public static String big;
    public static String count;
    public static String noPermList;

    public static void set(String langCode) {
        // Because resolve only returns codes in LANGS, indexOf finds the code. Math.max would
        // still map a -1 to 0 (Spanish). Example: set("en-GB") resolves to "en", i is 1, and every
        // pick returns the English entry.
        int i = Math.max(0, LANGS.indexOf(resolve(langCode)));

        // The title is the brand itself, so it follows initBrand without going through pick.
        title = NAME;
        // Each language's text names the same fixed folder path; only the surrounding words are
        // translated.
        folder = pick(i, "Grabaciones de Documents/HorizonSonar", "Recordings in Documents/HorizonSonar",
                "Aufnahmen in Documents/HorizonSonar", "Registrazioni in Documents/HorizonSonar",
                "Enregistrements dans Documents/HorizonSonar", "Opnames in Documents/HorizonSonar",
                "Înregistrări din Documents/HorizonSonar", "Записи в Documents/HorizonSonar",
                "Nagrania w Documents/HorizonSonar");
        sortDate = pick(i, "Más recientes", "Newest", "Neueste", "Più recenti", "Plus récents",
                "Nieuwste", "Cele mai noi", "Най-нови", "Najnowsze");
        sortSize = pick(i, "Más grandes", "Largest", "Größte", "Più grandi", "Plus gros", "Grootste",
                "Cele mai mari", "Най-големи", "Największe");
        // The 250 MB figure here is only label text. Nothing in this class ties it to a numeric
        // limit, so changing a threshold elsewhere means editing this label and emptyBig by hand.
        onlyBig = pick(i, "Solo > 250 MB", "Only > 250 MB", "Nur > 250 MB", "Solo > 250 MB",
                "Seulement > 250 Mo", "Alleen > 250 MB", "Doar > 250 MB", "Само > 250 MB",
                "Tylko > 250 MB");
        openFile = pick(i, "Abrir archivo…", "Open file…", "Datei öffnen…", "Apri file…",
                "Ouvrir un fichier…", "Bestand openen…", "Deschide fișier…", "Отвори файл…",
                "Otwórz plik…");
        refresh = pick(i, "Actualizar", "Refresh", "Aktualisieren", "Aggiorna", "Actualiser",
                "Vernieuwen", "Reîmprospătează", "Обнови", "Odśwież");
        // Message for an empty list in general, while emptyBig below covers the case where the
        // large-file filter leaves nothing.
        empty = pick(i, "No hay grabaciones .klf en esta carpeta.",
                "There are no .klf recordings in this folder.", "Keine .klf-Aufnahmen in diesem Ordner.",
                "Nessuna registrazione .klf in questa cartella.",
                "Aucun enregistrement .klf dans ce dossier.", "Geen .klf-opnames in deze map.",
                "Nu există înregistrări .klf în acest dosar.", "Няма .klf записи в тази папка.",
                "Brak nagrań .klf w tym folderze.");
        emptyBig = pick(i, "No hay grabaciones de más de 250 MB.", "There are no recordings over 250 MB.",
                "Keine Aufnahmen über 250 MB.", "Nessuna registrazione oltre 250 MB.",
                "Aucun enregistrement de plus de 250 Mo.", "Geen opnames groter dan 250 MB.",
                "Nu există înregistrări de peste 250 MB.", "Няма записи над 250 MB.",
                "Brak nagrań powyżej 250 MB.");
        permTitle = pick(i, "Permiso para leer las grabaciones", "Permission to read the recordings",
                "Berechtigung zum Lesen der Aufnahmen", "Permesso per leggere le registrazioni",
                "Autorisation de lire les enregistrements", "Toestemming om de opnames te lezen",
                "Permisiune pentru a citi înregistrările", "Разрешение за четене на записите",
                "Uprawnienie do odczytu nagrań");
        // Among the pick texts, only this one contains the literal "Sylalin Visor" (once per
        // language), so it is the only text pick actually rebrands. Rewording that phrase in any
        // translation would stop the brand from being replaced there.
        permBody = pick(i,
                "Galbedex guarda las grabaciones (.klf) en la carpeta Documents/HorizonSonar. "
                        + "Para poder listarlas y abrirlas, Android pide a Sylalin Visor el permiso "
                        + "«Acceso a todos los archivos».\n\n"
                        + "El visor SOLO LEE las grabaciones: no modifica, no mueve y no borra nada, "
                        + "y no toca a Galbedex.\n\n"
                        + "Pulsa «Dar permiso», activa el interruptor de Sylalin Visor y vuelve con "
                        + "la flecha de atrás.",
                "Galbedex saves the recordings (.klf) in the Documents/HorizonSonar folder. To list "
                        + "and open them, Android asks Sylalin Visor for the \"All files access\" "
                        + "permission.\n\n"
                        + "The viewer ONLY READS the recordings: it does not change, move or delete "
                        + "anything, and it does not touch Galbedex.\n\n"
                        + "Tap \"Grant permission\", turn on the Sylalin Visor switch and come back "
                        + "with the back arrow.",
                "Galbedex speichert die Aufnahmen (.klf) im Ordner Documents/HorizonSonar. Um sie "
                        + "anzuzeigen und zu öffnen, braucht Sylalin Visor die Berechtigung „Zugriff "
                        + "auf alle Dateien“.\n\nDer Viewer LIEST die Aufnahmen NUR: er ändert, "
                        + "verschiebt oder löscht nichts und berührt Galbedex nicht.\n\nTippe auf "
                        + "„Berechtigung erteilen“, aktiviere den Schalter für Sylalin Visor und "
                        + "kehre mit dem Zurück-Pfeil zurück.",
                "Galbedex salva le registrazioni (.klf) nella cartella Documents/HorizonSonar. Per "
                        + "elencarle e aprirle, Android chiede a Sylalin Visor il permesso «Accesso a "
                        + "tutti i file».\n\nIl visore LEGGE SOLTANTO le registrazioni: non modifica, "
                        + "non sposta e non cancella nulla, e non tocca Galbedex.\n\nTocca «Concedi "
                        + "permesso», attiva l’interruttore di Sylalin Visor e torna indietro con la "
                        + "freccia.",
                "Galbedex enregistre les fichiers (.klf) dans le dossier Documents/HorizonSonar. "
                        + "Pour les lister et les ouvrir, Android demande à Sylalin Visor "
                        + "l’autorisation « Accès à tous les fichiers ».\n\nLe visualiseur LIT SEULEMENT "
                        + "les enregistrements : il ne modifie, ne déplace et ne supprime rien, et ne "
                        + "touche pas à Galbedex.\n\nTouchez « Donner l’autorisation », activez "
                        + "l’interrupteur de Sylalin Visor puis revenez avec la flèche retour.",
                "Galbedex slaat de opnames (.klf) op in de map Documents/HorizonSonar. Om ze te "
                        + "tonen en te openen vraagt Android voor Sylalin Visor de toestemming "
                        + "‘Toegang tot alle bestanden’.\n\nDe viewer LEEST de opnames ALLEEN: hij "
                        + "wijzigt, verplaatst of verwijdert niets en raakt Galbedex niet aan.\n\n"
                        + "Tik op ‘Toestemming geven’, zet de schakelaar van Sylalin Visor aan en ga "
                        + "terug met de terugpijl.",
                "Galbedex salvează înregistrările (.klf) în dosarul Documents/HorizonSonar. Pentru "
                        + "a le lista și deschide, Android cere pentru Sylalin Visor permisiunea „Acces "
                        + "la toate fișierele”.\n\nVizualizatorul DOAR CITEȘTE înregistrările: nu "
                        + "modifică, nu mută și nu șterge nimic și nu atinge Galbedex.\n\nApasă „Acordă "
                        + "permisiunea”, activează comutatorul Sylalin Visor și revino cu săgeata "
                        + "înapoi.",
                "Galbedex записва записите (.klf) в папка Documents/HorizonSonar. За да ги покаже и "
                        + "отвори, Android иска за Sylalin Visor разрешението „Достъп до всички "
                        + "файлове“.\n\nВизуализаторът САМО ЧЕТЕ записите: не променя, не мести и не "
                        + "трие нищо и не засяга Galbedex.\n\nНатиснете „Дай разрешение“, включете "
                        + "превключвателя на Sylalin Visor и се върнете със стрелката назад.",
                "Galbedex zapisuje nagrania (.klf) w folderze Documents/HorizonSonar. Aby je "
                        + "wyświetlić i otworzyć, Android prosi o uprawnienie „Dostęp do wszystkich "
                        + "plików” dla Sylalin Visor.\n\nPrzeglądarka TYLKO CZYTA nagrania: niczego nie "
                        + "zmienia, nie przenosi ani nie usuwa i nie dotyka Galbedex.\n\nDotknij "
                        + "„Daj uprawnienie”, włącz przełącznik Sylalin Visor i wróć strzałką wstecz.");
        // permGrant and permLater quote the button labels permGrant and openFile inside their
        // sentences. Renaming a button means updating the quoted label in permBody and permLater
        // too, for each language.
        permGrant = pick(i, "Dar permiso", "Grant permission", "Berechtigung erteilen", "Concedi permesso",
                "Donner l’autorisation", "Toestemming geven", "Acordă permisiunea", "Дай разрешение",
                "Daj uprawnienie");
        permPick = pick(i, "Prefiero elegir un archivo a mano", "I prefer to pick a file myself",
                "Lieber selbst eine Datei wählen", "Preferisco scegliere un file a mano",
                "Je préfère choisir un fichier moi-même", "Liever zelf een bestand kiezen",
                "Prefer să aleg singur un fișier", "Предпочитам сам да избера файл", "Wolę sam wybrać plik");
        // The quoted "Open file…" label in each language must match openFile for that language to
        // point users at the right button.
        permLater = pick(i,
                "Sin el permiso: usa «Abrir archivo…» (se hace una copia dentro del visor).",
                "Without the permission: use \"Open file…\" (a copy is made inside the viewer).",
                "Ohne Berechtigung: „Datei öffnen…“ verwenden (es wird eine Kopie im Viewer angelegt).",
                "Senza permesso: usa «Apri file…» (si crea una copia nel visore).",
                "Sans l’autorisation : utilisez « Ouvrir un fichier… » (une copie est faite dans le "
                        + "visualiseur).",
                "Zonder toestemming: gebruik ‘Bestand openen…’ (er wordt een kopie in de viewer "
                        + "gemaakt).",
                "Fără permisiune: folosește „Deschide fișier…” (se face o copie în vizualizator).",
                "Без разрешение: използвайте „Отвори файл…“ (прави се копие във визуализатора).",
                "Bez uprawnienia: użyj „Otwórz plik…” (kopia zostanie zrobiona w przeglądarce).");
        copying = pick(i, "Copiando la grabación al visor…", "Copying the recording into the viewer…",
                "Aufnahme wird in den Viewer kopiert…", "Copia della registrazione nel visore…",
                "Copie de l’enregistrement dans le visualiseur…",
                "Opname wordt naar de viewer gekopieerd…", "Se copiază înregistrarea în vizualizator…",
                "Записът се копира във визуализатора…", "Kopiowanie nagrania do przeglądarki…");
        // copying and copyFail are separate states of the same copy step: one shown while it runs,
        // one when it fails.
        copyFail = pick(i, "No se pudo copiar el archivo", "The file could not be copied",
                "Die Datei konnte nicht kopiert werden", "Impossibile copiare il file",
                "Impossible de copier le fichier", "Het bestand kon niet worden gekopieerd",
                "Fișierul nu a putut fi copiat", "Файлът не може да бъде копиран",
                "Nie udało się skopiować pliku");
        notFound = pick(i, "No se encuentra la grabación", "Recording not found",
                "Aufnahme nicht gefunden", "Registrazione non trovata", "Enregistrement introuvable",
                "Opname niet gevonden", "Înregistrarea nu a fost găsită", "Записът не е намерен",
                "Nie znaleziono nagrania");
        // Short uppercase tag. The Italian and Spanish entries are the same word, which is
        // intended because the two languages share it.
        big = pick(i, "GRANDE", "LARGE", "GROSS", "GRANDE", "GROS", "GROOT", "MARE", "ГОЛЯМ", "DUŻE");
        // A plural noun with no number in it. The Bulgarian entry uses the counted plural form, so
        // it reads correctly after a number rather than on its own.
        count = pick(i, "grabaciones", "recordings", "Aufnahmen", "registrazioni", "enregistrements",
                "opnames", "înregistrări", "записа", "nagrań");
        // Explains the reduced list shown without read permission, quoting the openFile label in
        // the same way as permLater.
        noPermList = pick(i,
                "Sin permiso de lectura: solo se ven las copias hechas con «Abrir archivo…».",
                "No read permission: only copies made with \"Open file…\" are shown.",
                "Keine Leseberechtigung: nur mit „Datei öffnen…“ erstellte Kopien werden angezeigt.",
                "Senza permesso di lettura: si vedono solo le copie fatte con «Apri file…».",
                "Pas d’autorisation de lecture : seules les copies faites avec « Ouvrir un "
                        + "fichier… » sont affichées.",
                "Geen leestoestemming: alleen kopieën gemaakt met ‘Bestand openen…’ worden getoond.",
                "Fără permisiune de citire: se văd doar copiile făcute cu „Deschide fișier…”.",
                "Без разрешение за четене: показват се само копията, направени с „Отвори файл…“.",
                "Brak uprawnienia do odczytu: widać tylko kopie zrobione przez „Otwórz plik…”.");
    }
}
