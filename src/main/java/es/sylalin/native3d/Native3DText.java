/*
 * Holds the user-visible labels and messages of the native 3D map view in static fields that start
 * out in Spanish. set(lang) overwrites them for one language code: it first calls setErr, which
 * resets map3d and sets the two error messages, then a second switch sets the remaining labels.
 * Because the fields are static and shared, each call changes the text seen by every later reader
 * in the process. mega is never reassigned, so it reads "ULTRA MEGA HD" in every language.
 */
package es.sylalin.native3d;

/** Textos nativos del mapa 3D según el idioma de la app (ES por defecto). */
final class Native3DText {
    /**
     * The private constructor keeps the class from being instantiated; it is only a holder of
     * static state.
     */
    private Native3DText() {}

    /**
     * These initial values are the Spanish texts, so any reader that runs before set is first
     * called gets Spanish. isoTitle and lines hold the same word in every language the class sets,
     * and depth is "Prof." in Spanish, French and Italian.
     */
    static String map3d = "MAPA 3D", loading2d = "Cargando grabación…", sub = "Peces · piedras · ramas",
            area = "Área", depth = "Prof.", view = "Vista 3D", exag = "Exageración Z", water = "Agua",
            bright = "Brillo", sat = "Mapa satélite", mapBright = "Brillo del mapa", track = "Recorrido del barco",
            isoTitle = "Isóbatas", lines = "Isóbatas", step = "Paso de isóbatas", flora = "Fauna y flora",
            loading = "Generando ULTRA MEGA HD…", reading = "Leyendo la grabación…",
            bottom = "Calculando el fondo…", paint = "Pintando el fondo…", targets = "Buscando peces, piedras y ramas…",
            noGps = "Esta grabación no tiene posiciones GPS: sin GPS no se puede hacer el mapa 3D. Comprueba que el barco tenga señal GPS al grabar.",
            noData = "Esta grabación no tiene datos de fondo suficientes para la vista 3D", mega = "ULTRA MEGA HD";

    /**
     * Each call writes every field except mega: setErr writes map3d, noGps and noData, and
     * whichever case of the switch matches writes the other twenty. Switching from "en" back to
     * "es" therefore fully restores Spanish, with no English label left over.
     */
    static void set(String lang) {
        // A switch on a null String throws NullPointerException, so null is turned into "es"
        // before either switch runs and ends up in the default branches.
        if (lang == null) lang = "es";
        // The order matters. setErr resets map3d to the Spanish title, and only afterwards do the
        // known-language cases below overwrite it. If the two calls were swapped, map3d would read
        // "MAPA 3D" for every language.
        setErr(lang);
        // Matching is exact and case-sensitive. "en" selects English, but "EN", "en-US" or "en_GB"
        // match no case and get the Spanish labels.
        switch (lang) {
            // Each non-default case sets the same twenty fields in the same order, starting with
            // map3d. A new label has to be added to every case and to the default branch, or a
            // language switch leaves the previous language's text in that field.
            case "en": map3d="3D MAP"; loading2d="Loading recording…"; sub="Fish · rocks · branches"; area="Area"; depth="Depth"; view="3D view"; exag="Z exaggeration"; water="Water"; bright="Brightness"; sat="Satellite map"; mapBright="Map brightness"; track="Boat track"; isoTitle="Isobaths"; lines="Isobaths"; step="Isobath step"; flora="Fauna & flora"; loading="Building ULTRA MEGA HD…"; reading="Reading the recording…"; bottom="Computing the bottom…"; paint="Painting the bottom…"; targets="Looking for fish, rocks and branches…"; break;
            case "fr": map3d="CARTE 3D"; loading2d="Chargement de l'enregistrement…"; sub="Poissons · pierres · branches"; area="Surface"; depth="Prof."; view="Vue 3D"; exag="Exagération Z"; water="Eau"; bright="Luminosité"; sat="Carte satellite"; mapBright="Luminosité carte"; track="Trajet du bateau"; isoTitle="Isobathes"; lines="Isobathes"; step="Pas des isobathes"; flora="Faune et flore"; loading="Création ULTRA MEGA HD…"; reading="Lecture de l'enregistrement…"; bottom="Calcul du fond…"; paint="Coloration du fond…"; targets="Recherche de poissons, pierres et branches…"; break;
            case "de": map3d="3D-KARTE"; loading2d="Aufnahme wird geladen…"; sub="Fische · Steine · Äste"; area="Fläche"; depth="Tiefe"; view="3D-Ansicht"; exag="Z-Überhöhung"; water="Wasser"; bright="Helligkeit"; sat="Satellitenkarte"; mapBright="Kartenhelligkeit"; track="Bootsroute"; isoTitle="Tiefenlinien"; lines="Tiefenlinien"; step="Linienabstand"; flora="Fauna & Flora"; loading="ULTRA MEGA HD wird erstellt…"; reading="Aufnahme wird gelesen…"; bottom="Grund wird berechnet…"; paint="Grund wird eingefärbt…"; targets="Suche nach Fischen, Steinen und Ästen…"; break;
            case "it": map3d="MAPPA 3D"; loading2d="Caricamento registrazione…"; sub="Pesci · pietre · rami"; area="Area"; depth="Prof."; view="Vista 3D"; exag="Esagerazione Z"; water="Acqua"; bright="Luminosità"; sat="Mappa satellite"; mapBright="Luminosità mappa"; track="Percorso barca"; isoTitle="Isobate"; lines="Isobate"; step="Passo isobate"; flora="Fauna e flora"; loading="Creazione ULTRA MEGA HD…"; reading="Lettura della registrazione…"; bottom="Calcolo del fondale…"; paint="Colorazione del fondale…"; targets="Ricerca di pesci, pietre e rami…"; break;
            case "nl": map3d="3D-KAART"; loading2d="Opname laden…"; sub="Vissen · stenen · takken"; area="Oppervlak"; depth="Diepte"; view="3D-weergave"; exag="Z-overdrijving"; water="Water"; bright="Helderheid"; sat="Satellietkaart"; mapBright="Kaarthelderheid"; track="Bootroute"; isoTitle="Dieptelijnen"; lines="Dieptelijnen"; step="Lijnafstand"; flora="Fauna & flora"; loading="ULTRA MEGA HD maken…"; reading="Opname lezen…"; bottom="Bodem berekenen…"; paint="Bodem kleuren…"; targets="Zoeken naar vissen, stenen en takken…"; break;
            case "ro": map3d="HARTĂ 3D"; loading2d="Se încarcă înregistrarea…"; sub="Pești · pietre · crengi"; area="Suprafață"; depth="Adânc."; view="Vedere 3D"; exag="Exagerare Z"; water="Apă"; bright="Luminozitate"; sat="Hartă satelit"; mapBright="Luminozitate hartă"; track="Traseu barcă"; isoTitle="Izobate"; lines="Izobate"; step="Pas izobate"; flora="Faună și floră"; loading="Se creează ULTRA MEGA HD…"; reading="Se citește înregistrarea…"; bottom="Se calculează fundul…"; paint="Se colorează fundul…"; targets="Se caută pești, pietre și crengi…"; break;
            case "pl": map3d="MAPA 3D"; loading2d="Wczytywanie nagrania…"; sub="Ryby · kamienie · gałęzie"; area="Obszar"; depth="Głęb."; view="Widok 3D"; exag="Przewyższenie Z"; water="Woda"; bright="Jasność"; sat="Mapa satelitarna"; mapBright="Jasność mapy"; track="Trasa łodzi"; isoTitle="Izobaty"; lines="Izobaty"; step="Krok izobat"; flora="Fauna i flora"; loading="Tworzenie ULTRA MEGA HD…"; reading="Odczyt nagrania…"; bottom="Obliczanie dna…"; paint="Kolorowanie dna…"; targets="Szukanie ryb, kamieni i gałęzi…"; break;
            // Like every known-language case, this one sets its own map3d, which replaces the
            // Spanish title that setErr wrote just before.
            case "bg": map3d="3D КАРТА"; loading2d="Зареждане на записа…"; sub="Риби · камъни · клони"; area="Площ"; depth="Дълб."; view="3D изглед"; exag="Z преувеличение"; water="Вода"; bright="Яркост"; sat="Сателитна карта"; mapBright="Яркост на картата"; track="Маршрут на лодката"; isoTitle="Изобати"; lines="Изобати"; step="Стъпка на изобатите"; flora="Фауна и флора"; loading="Създаване на ULTRA MEGA HD…"; reading="Четене на записа…"; bottom="Изчисляване на дъното…"; paint="Оцветяване на дъното…"; targets="Търсене на риби, камъни и клони…"; break;
            // Spanish and any unrecognised code get the Spanish labels. map3d has already been
            // reset by setErr.
            default: loading2d="Cargando grabación…"; sub="Peces · piedras · ramas"; area="Área"; depth="Prof."; view="Vista 3D"; exag="Exageración Z"; water="Agua"; bright="Brillo"; sat="Mapa satélite"; mapBright="Brillo del mapa"; track="Recorrido del barco"; isoTitle="Isóbatas"; lines="Isóbatas"; step="Paso de isóbatas"; flora="Fauna y flora"; loading="Generando ULTRA MEGA HD…"; reading="Leyendo la grabación…"; bottom="Calculando el fondo…"; paint="Pintando el fondo…"; targets="Buscando peces, piedras y ramas…"; break; /* es */
        }
    }

    /**
     * Sets only the two error messages for lang, plus the map3d reset. lang must not be null.
     * Spanish and unknown codes get the Spanish messages.
     */
    private static void setErr(String lang) {
        // Resetting map3d here is what makes the default branch of set correct without assigning
        // map3d itself. After a call with, say, "de", a later set("es") still gets "MAPA 3D" back.
        map3d = "MAPA 3D";
        // lang is always non-null here because set has already replaced null with "es". A direct
        // null argument would throw NullPointerException.
        switch (lang) {
            // Only noGps and noData change in this switch. The two messages are shown as whole
            // sentences, so each language carries its own full text rather than pieces joined
            // together.
            case "en": noGps="This recording has no GPS positions: without GPS the 3D map cannot be built. Check that the boat has GPS signal while recording."; noData="This recording does not have enough depth data for the 3D view"; break;
            case "fr": noGps="Cet enregistrement n’a pas de positions GPS : sans GPS, la carte 3D ne peut pas être créée. Vérifiez que le bateau capte le GPS pendant l’enregistrement."; noData="Cet enregistrement n’a pas assez de données de profondeur pour la vue 3D"; break;
            case "de": noGps="Diese Aufnahme hat keine GPS-Positionen: ohne GPS kann die 3D-Karte nicht erstellt werden. Prüfe, ob das Boot beim Aufnehmen GPS-Empfang hat."; noData="Diese Aufnahme hat nicht genug Tiefendaten für die 3D-Ansicht"; break;
            case "it": noGps="Questa registrazione non ha posizioni GPS: senza GPS non si può creare la mappa 3D. Verifica che la barca abbia segnale GPS durante la registrazione."; noData="Questa registrazione non ha abbastanza dati di profondità per la vista 3D"; break;
            case "nl": noGps="Deze opname heeft geen GPS-posities: zonder GPS kan de 3D-kaart niet worden gemaakt. Controleer of de boot GPS-ontvangst heeft tijdens het opnemen."; noData="Deze opname heeft niet genoeg dieptegegevens voor de 3D-weergave"; break;
            case "ro": noGps="Această înregistrare nu are poziții GPS: fără GPS harta 3D nu poate fi creată. Verifică dacă barca are semnal GPS în timpul înregistrării."; noData="Această înregistrare nu are suficiente date de adâncime pentru vederea 3D"; break;
            case "pl": noGps="To nagranie nie ma pozycji GPS: bez GPS nie można utworzyć mapy 3D. Sprawdź, czy łódź ma sygnał GPS podczas nagrywania."; noData="To nagranie nie ma wystarczających danych głębokości dla widoku 3D"; break;
            case "bg": noGps="Този запис няма GPS позиции: без GPS 3D картата не може да се създаде. Проверете дали лодката има GPS сигнал по време на записа."; noData="Този запис няма достатъчно данни за дълбочина за 3D изгледа"; break;
            // The default branch rewrites both messages to the same Spanish text as the field
            // initialisers. A change to one copy needs the matching change in the other.
            default: noGps="Esta grabación no tiene posiciones GPS: sin GPS no se puede hacer el mapa 3D. Comprueba que el barco tenga señal GPS al grabar."; noData="Esta grabación no tiene datos de fondo suficientes para la vista 3D"; break;
        }
    }
}
