/*
 * Holds the user-facing texts of the 3D map view as mutable static strings that start out in
 * Spanish and are switched as a group by set(lang). set() gets its values from three sources, in a
 * fixed order. First, setErr() resets map3d and picks the long GPS and depth-data messages. Next,
 * a row of EXTRA, chosen by the language's position in a code list, supplies four more texts.
 * Last, a switch assigns the remaining labels and progress messages. Callers read the fields
 * directly, so whatever set() last wrote is what every later reader sees.
 */
package es.sylalin.visor3d;

import java.util.Arrays;

/**
 * Has no instances, because the constructor is private; all state lives in the static fields below
 * and is shared by every caller.
 */
final class Native3DText {

    /**
     * Each row is indexed by the language's position in the code list inside set(): es, en, de,
     * it, fr, nl, ro, bg, pl. The columns are notFound, buildErr, satCredit and uhdNo, in that
     * order. Row 0 repeats the Spanish field defaults, so falling back to index 0 gives the same
     * texts as never calling set().
     */
    private static final String[][] EXTRA = {
            {"No se encuentra la grabación", "No se pudo montar el 3D", "Imágenes © Google", "ULTRA HD no disponible ahora: sigues en el mapa 2D"},
            {"Recording not found", "Could not build the 3D view", "Imagery © Google", "ULTRA HD not available right now: staying on the 2D map"},
            {"Aufnahme nicht gefunden", "3D-Ansicht konnte nicht erstellt werden", "Bilder © Google", "ULTRA HD gerade nicht verfügbar: weiter in der 2D-Karte"},
            {"Registrazione non trovata", "Impossibile creare la vista 3D", "Immagini © Google", "ULTRA HD non disponibile ora: resti sulla mappa 2D"},
            {"Enregistrement introuvable", "Impossible de créer la vue 3D", "Images © Google", "ULTRA HD indisponible pour le moment : vous restez sur la carte 2D"},
            {"Opname niet gevonden", "3D-weergave kon niet worden gemaakt", "Beelden © Google", "ULTRA HD nu niet beschikbaar: je blijft op de 2D-kaart"},
            {"Înregistrarea nu a fost găsită", "Vederea 3D nu a putut fi creată", "Imagini © Google", "ULTRA HD nu este disponibil acum: rămâi pe harta 2D"},
            {"Записът не е намерен", "3D изгледът не можа да се създаде", "Изображения © Google", "ULTRA HD не е наличен в момента: оставате на 2D картата"},
            {"Nie znaleziono nagrania", "Nie udało się utworzyć widoku 3D", "Zdjęcia © Google", "ULTRA HD teraz niedostępne: zostajesz na mapie 2D"}
    };

    /**
     * The initial values are the Spanish texts, matching EXTRA row 0 and the default branches, so
     * the UI reads Spanish before set() runs; each call to set() then rewrites every field here
     * except mega.
     */
    static String notFound = "No se encuentra la grabación";
    static String buildErr = "No se pudo montar el 3D";
    /**
     * Written twice per set() call: setErr() resets it to the Spanish title, then the language
     * switch overwrites it for every code except "es" and unknown codes.
     */
    static String map3d = "MAPA 3D";
    /**
     * Only setErr() changes this and noData; the main switch in set() never touches them.
     */
    static String noGps = "Esta grabación no tiene posiciones GPS: sin GPS no se puede hacer el mapa 3D. Comprueba que el barco tenga señal GPS al grabar.";
    static String noData = "Esta grabación no tiene datos de fondo suficientes para la vista 3D";
    static String satCredit = "Imágenes © Google";
    static String loading2d = "Cargando grabación…";
    static String sub = "Peces · piedras · ramas";
    static String area = "Área";
    static String depth = "Prof.";
    static String view = "Vista 3D";
    static String exag = "Exageración Z";
    static String water = "Agua";
    static String bright = "Brillo";
    static String sat = "Mapa satélite";
    static String mapBright = "Brillo del mapa";
    static String track = "Recorrido del barco";
    static String isoTitle = "Isóbatas";
    /**
     * Holds the same text as isoTitle in every language branch, so the two fields never differ
     * after set().
     */
    static String lines = "Isóbatas";
    static String step = "Paso de isóbatas";
    static String flora = "Fauna y flora";
    /**
     * The translated versions keep the phrase ULTRA MEGA HD untranslated inside the sentence.
     */
    static String loading = "Generando ULTRA MEGA HD…";
    static String reading = "Leyendo la grabación…";
    static String bottom = "Calculando el fondo…";
    static String paint = "Pintando el fondo…";
    static String targets = "Buscando peces, piedras y ramas…";
    static String uhdNo = "ULTRA HD no disponible ahora: sigues en el mapa 2D";
    /**
     * Not assigned anywhere in set() or setErr(), so it keeps this value whatever language is
     * chosen.
     */
    static String mega = "ULTRA MEGA HD";

    /**
     * Blocks instantiation; the class is used only through its static members.
     */
    private Native3DText() {}

    /**
     * Handles map3d, noGps and noData for set(). For "es" and for unknown codes, noGps and noData
     * get the Spanish texts.
     */
    private static void setErr(String lang) {
        // Runs on every call before set()'s own switch, so a Spanish or unknown code, whose branch
        // in set() leaves map3d alone, still gets the Spanish title back after an earlier switch
        // to another language.
        map3d = "MAPA 3D";
        switch (lang) {
            case "en":
                noGps = "This recording has no GPS positions: without GPS the 3D map cannot be built. Check that the boat has GPS signal while recording.";
                noData = "This recording does not have enough depth data for the 3D view";
                break;
            case "de":
                noGps = "Diese Aufnahme hat keine GPS-Positionen: ohne GPS kann die 3D-Karte nicht erstellt werden. Prüfe, ob das Boot beim Aufnehmen GPS-Empfang hat.";
                noData = "Diese Aufnahme hat nicht genug Tiefendaten für die 3D-Ansicht";
                break;
            case "it":
                noGps = "Questa registrazione non ha posizioni GPS: senza GPS non si può creare la mappa 3D. Verifica che la barca abbia segnale GPS durante la registrazione.";
                noData = "Questa registrazione non ha abbastanza dati di profondità per la vista 3D";
                break;
            case "fr":
                noGps = "Cet enregistrement n’a pas de positions GPS : sans GPS, la carte 3D ne peut pas être créée. Vérifiez que le bateau capte le GPS pendant l’enregistrement.";
                noData = "Cet enregistrement n’a pas assez de données de profondeur pour la vue 3D";
                break;
            case "nl":
                noGps = "Deze opname heeft geen GPS-posities: zonder GPS kan de 3D-kaart niet worden gemaakt. Controleer of de boot GPS-ontvangst heeft tijdens het opnemen.";
                noData = "Deze opname heeft niet genoeg dieptegegevens voor de 3D-weergave";
                break;
            case "ro":
                noGps = "Această înregistrare nu are poziții GPS: fără GPS harta 3D nu poate fi creată. Verifică dacă barca are semnal GPS în timpul înregistrării.";
                noData = "Această înregistrare nu are suficiente date de adâncime pentru vederea 3D";
                break;
            case "bg":
                noGps = "Този запис няма GPS позиции: без GPS 3D картата не може да се създаде. Проверете дали лодката има GPS сигнал по време на записа.";
                noData = "Този запис няма достатъчно данни за дълбочина за 3D изгледа";
                break;
            case "pl":
                noGps = "To nagranie nie ma pozycji GPS: bez GPS nie można utworzyć mapy 3D. Sprawdź, czy łódź ma sygnał GPS podczas nagrywania.";
                noData = "To nagranie nie ma wystarczających danych głębokości dla widoku 3D";
                break;
            default: // es
                noGps = "Esta grabación no tiene posiciones GPS: sin GPS no se puede hacer el mapa 3D. Comprueba que el barco tenga señal GPS al grabar.";
                noData = "Esta grabación no tiene datos de fondo suficientes para la vista 3D";
                break;
        }
    }

    /**
     * Switches the strings to language code lang. Codes are compared exactly, so "EN" or "en-US"
     * count as unknown. For those, EXTRA row 0 (Spanish) is used and both switches assign the
     * Spanish texts.
     */
    static void set(String lang) {
        // The null check has to come before setErr() and the later switch, because a Java switch
        // on a null String throws NullPointerException.
        if (lang == null) lang = "es";
        // The order matters. If setErr() ran after the switch, its map3d reset would overwrite the
        // translated titles. If it were dropped, set("en") followed by set("es") would leave map3d
        // as "3D MAP".
        setErr(lang);
        // The order of this array defines the row order of EXTRA. A new language needs an entry
        // here, a row at the same position in EXTRA, and cases in both switches; otherwise it
        // falls back to Spanish for some texts.
        String[] l = {"es", "en", "de", "it", "fr", "nl", "ro", "bg", "pl"};
        // indexOf compares with equals(), so only exact lowercase codes match. For example,
        // set("fr") finds index 4 and loads row 4, making notFound "Enregistrement introuvable",
        // while set("FR") gets -1.
        int idx = Arrays.asList(l).indexOf(lang);
        // An unknown code maps to row 0, which keeps this lookup consistent with the Spanish
        // default branches of both switches.
        if (idx < 0) idx = 0;
        String[] e = EXTRA[idx];
        // These four fields come only from EXTRA and have no case in either switch below.
        notFound = e[0]; buildErr = e[1]; satCredit = e[2]; uhdNo = e[3];
        // Uses the same lang as setErr(), so a code is either recognised by both switches and the
        // list or by none of them, as long as the three stay in step.
        switch (lang) {
            // Each named case assigns all twenty remaining labels and progress messages, including
            // map3d; a label left out of a case would keep the previous language's text.
            case "en":
                map3d = "3D MAP";
                loading2d = "Loading recording…";
                sub = "Fish · rocks · branches";
                area = "Area";
                depth = "Depth";
                view = "3D view";
                exag = "Z exaggeration";
                water = "Water";
                bright = "Brightness";
                sat = "Satellite map";
                mapBright = "Map brightness";
                track = "Boat track";
                isoTitle = "Isobaths";
                lines = "Isobaths";
                step = "Isobath step";
                flora = "Fauna & flora";
                loading = "Building ULTRA MEGA HD…";
                reading = "Reading the recording…";
                bottom = "Computing the bottom…";
                paint = "Painting the bottom…";
                targets = "Looking for fish, rocks and branches…";
                break;
            case "de":
                map3d = "3D-KARTE";
                loading2d = "Aufnahme wird geladen…";
                sub = "Fische · Steine · Äste";
                area = "Fläche";
                depth = "Tiefe";
                view = "3D-Ansicht";
                exag = "Z-Überhöhung";
                water = "Wasser";
                bright = "Helligkeit";
                sat = "Satellitenkarte";
                mapBright = "Kartenhelligkeit";
                track = "Bootsroute";
                isoTitle = "Tiefenlinien";
                lines = "Tiefenlinien";
                step = "Linienabstand";
                flora = "Fauna & Flora";
                loading = "ULTRA MEGA HD wird erstellt…";
                reading = "Aufnahme wird gelesen…";
                bottom = "Grund wird berechnet…";
                paint = "Grund wird eingefärbt…";
                targets = "Suche nach Fischen, Steinen und Ästen…";
                break;
            case "it":
                map3d = "MAPPA 3D";
                loading2d = "Caricamento registrazione…";
                sub = "Pesci · pietre · rami";
                area = "Area";
                depth = "Prof.";
                view = "Vista 3D";
                exag = "Esagerazione Z";
                water = "Acqua";
                bright = "Luminosità";
                sat = "Mappa satellite";
                mapBright = "Luminosità mappa";
                track = "Percorso barca";
                isoTitle = "Isobate";
                lines = "Isobate";
                step = "Passo isobate";
                flora = "Fauna e flora";
                loading = "Creazione ULTRA MEGA HD…";
                reading = "Lettura della registrazione…";
                bottom = "Calcolo del fondale…";
                paint = "Colorazione del fondale…";
                targets = "Ricerca di pesci, pietre e rami…";
                break;
            case "fr":
                map3d = "CARTE 3D";
                loading2d = "Chargement de l'enregistrement…";
                sub = "Poissons · pierres · branches";
                area = "Surface";
                depth = "Prof.";
                view = "Vue 3D";
                exag = "Exagération Z";
                water = "Eau";
                bright = "Luminosité";
                sat = "Carte satellite";
                mapBright = "Luminosité carte";
                track = "Trajet du bateau";
                isoTitle = "Isobathes";
                lines = "Isobathes";
                step = "Pas des isobathes";
                flora = "Faune et flore";
                loading = "Création ULTRA MEGA HD…";
                reading = "Lecture de l'enregistrement…";
                bottom = "Calcul du fond…";
                paint = "Coloration du fond…";
                targets = "Recherche de poissons, pierres et branches…";
                break;
            case "nl":
                map3d = "3D-KAART";
                loading2d = "Opname laden…";
                sub = "Vissen · stenen · takken";
                area = "Oppervlak";
                depth = "Diepte";
                view = "3D-weergave";
                exag = "Z-overdrijving";
                water = "Water";
                bright = "Helderheid";
                sat = "Satellietkaart";
                mapBright = "Kaarthelderheid";
                track = "Bootroute";
                isoTitle = "Dieptelijnen";
                lines = "Dieptelijnen";
                step = "Lijnafstand";
                flora = "Fauna & flora";
                loading = "ULTRA MEGA HD maken…";
                reading = "Opname lezen…";
                bottom = "Bodem berekenen…";
                paint = "Bodem kleuren…";
                targets = "Zoeken naar vissen, stenen en takken…";
                break;
            case "ro":
                map3d = "HARTĂ 3D";
                loading2d = "Se încarcă înregistrarea…";
                sub = "Pești · pietre · crengi";
                area = "Suprafață";
                depth = "Adânc.";
                view = "Vedere 3D";
                exag = "Exagerare Z";
                water = "Apă";
                bright = "Luminozitate";
                sat = "Hartă satelit";
                mapBright = "Luminozitate hartă";
                track = "Traseu barcă";
                isoTitle = "Izobate";
                lines = "Izobate";
                step = "Pas izobate";
                flora = "Faună și floră";
                loading = "Se creează ULTRA MEGA HD…";
                reading = "Se citește înregistrarea…";
                bottom = "Se calculează fundul…";
                paint = "Se colorează fundul…";
                targets = "Se caută pești, pietre și crengi…";
                break;
            case "bg":
                map3d = "3D КАРТА";
                loading2d = "Зареждане на записа…";
                sub = "Риби · камъни · клони";
                area = "Площ";
                depth = "Дълб.";
                view = "3D изглед";
                exag = "Z преувеличение";
                water = "Вода";
                bright = "Яркост";
                sat = "Сателитна карта";
                mapBright = "Яркост на картата";
                track = "Маршрут на лодката";
                isoTitle = "Изобати";
                lines = "Изобати";
                step = "Стъпка на изобатите";
                flora = "Фауна и флора";
                loading = "Създаване на ULTRA MEGA HD…";
                reading = "Четене на записа…";
                bottom = "Изчисляване на дъното…";
                paint = "Оцветяване на дъното…";
                targets = "Търсене на риби, камъни и клони…";
                break;
            // Sets map3d to the same text setErr() already wrote, so for Polish the title matches
            // the Spanish one.
            case "pl":
                map3d = "MAPA 3D";
                loading2d = "Wczytywanie nagrania…";
                sub = "Ryby · kamienie · gałęzie";
                area = "Obszar";
                depth = "Głęb.";
                view = "Widok 3D";
                exag = "Przewyższenie Z";
                water = "Woda";
                bright = "Jasność";
                sat = "Mapa satelitarna";
                mapBright = "Jasność mapy";
                track = "Trasa łodzi";
                isoTitle = "Izobaty";
                lines = "Izobaty";
                step = "Krok izobat";
                flora = "Fauna i flora";
                loading = "Tworzenie ULTRA MEGA HD…";
                reading = "Odczyt nagrania…";
                bottom = "Obliczanie dna…";
                paint = "Kolorowanie dna…";
                targets = "Szukanie ryb, kamieni i gałęzi…";
                break;
            // Also reached by any unrecognised code. It assigns every field the other cases do
            // except map3d, which setErr() has already reset to "MAPA 3D".
            default: // es
                loading2d = "Cargando grabación…";
                sub = "Peces · piedras · ramas";
                area = "Área";
                depth = "Prof.";
                view = "Vista 3D";
                exag = "Exageración Z";
                water = "Agua";
                bright = "Brillo";
                sat = "Mapa satélite";
                mapBright = "Brillo del mapa";
                track = "Recorrido del barco";
                isoTitle = "Isóbatas";
                lines = "Isóbatas";
                step = "Paso de isóbatas";
                flora = "Fauna y flora";
                loading = "Generando ULTRA MEGA HD…";
                reading = "Leyendo la grabación…";
                bottom = "Calculando el fondo…";
                paint = "Pintando el fondo…";
                targets = "Buscando peces, piedras y ramas…";
                break;
        }
    }
}
