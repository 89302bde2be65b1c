/*
 * Parses and orders versions of the form major.minor.patch with optional pre-release and build
 * parts. parse returns null for text outside the grammar or with a number above Integer.MAX_VALUE;
 * build metadata is checked and then discarded, so it plays no part in ordering, equality, hashing
 * or toString. compareTo orders by the three numbers, then ranks a release above any pre-release,
 * then compares pre-release identifiers in turn. estStrictementPlusRecente treats any unparsable
 * input as not newer.
 */
package com.norlelix.plugin.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SemVer implements Comparable<SemVer> {

    /**
     * Leading zeros pass, e.g. "01.2.3"; empty identifiers such as "1.0.0-a..b" also pass here and
     * are rejected later by identifiants.
     */
    private static final Pattern GRAMMAIRE = Pattern.compile(
            "^([0-9]+)\\.([0-9]+)\\.([0-9]+)(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?$");

    /**
     * Keeps each component within int range, so the casts in parse lose nothing.
     */
    private static final long COMPOSANT_MAX = Integer.MAX_VALUE;

    /**
     * Shared by every release version; compareTo detects "no pre-release" from its zero length.
     */
    private static final String[] AUCUNE_PRERELEASE = new String[0];

    private final int majeur;
    private final int mineur;
    private final int correctif;

    private final String[] prerelease;

    private SemVer(int majeur, int mineur, int correctif, String[] prerelease) {
        this.majeur = majeur;
        this.mineur = mineur;
        this.correctif = correctif;
        this.prerelease = prerelease;
    }

    public static SemVer parse(String brute) {
        if (brute == null || brute.isEmpty()) {
            return null;
        }
        Matcher m = GRAMMAIRE.matcher(brute);
        if (!m.matches()) {
            return null;
        }
        long majeur = composant(m.group(1));
        long mineur = composant(m.group(2));
        long correctif = composant(m.group(3));
        // composant returns -1 as its rejection value.
        if (majeur < 0 || mineur < 0 || correctif < 0) {
            return null;
        }
        String[] prerelease = AUCUNE_PRERELEASE;
        if (m.group(4) != null) {
            prerelease = identifiants(m.group(4));
            if (prerelease == null) {
                return null;
            }
        }
        // Build identifiers are only checked for empty parts; the result is not kept.
        if (m.group(5) != null && identifiants(m.group(5)) == null) {
            return null;
        }
        return new SemVer((int) majeur, (int) mineur, (int) correctif, prerelease);
    }

    private static long composant(String chiffres) {
        // More than 10 digits is rejected before parseLong, so it cannot overflow; "9999999999"
        // parses and then exceeds the cap. Leading zeros count too: "00000000001" is rejected.
        if (chiffres.length() > 10) {
            return -1;
        }
        long valeur = Long.parseLong(chiffres);
        return valeur > COMPOSANT_MAX ? -1 : valeur;
    }

    private static String[] identifiants(String brute) {
        // Limit -1 keeps trailing empty strings, so "a." gives ["a", ""] and is rejected.
        String[] parties = brute.split("\\.", -1);
        for (String partie : parties) {
            if (partie.isEmpty()) {
                return null;
            }
        }
        return parties;
    }

    public static boolean estStrictementPlusRecente(String annoncee, String courante) {
        SemVer a = parse(annoncee);
        SemVer b = parse(courante);
        if (a == null || b == null) {
            return false;
        }
        return a.compareTo(b) > 0;
    }

    @Override
    public int compareTo(SemVer autre) {
        int c = Integer.compare(majeur, autre.majeur);
        if (c != 0) {
            return Integer.signum(c);
        }
        c = Integer.compare(mineur, autre.mineur);
        if (c != 0) {
            return Integer.signum(c);
        }
        c = Integer.compare(correctif, autre.correctif);
        if (c != 0) {
            return Integer.signum(c);
        }
        // A release outranks its pre-releases, e.g. 1.0.0 > 1.0.0-rc.1.
        boolean moiPrerelease = prerelease.length > 0;
        boolean luiPrerelease = autre.prerelease.length > 0;
        if (moiPrerelease != luiPrerelease) {
            return moiPrerelease ? -1 : 1;
        }
        if (!moiPrerelease) {
            return 0;
        }
        int commun = Math.min(prerelease.length, autre.prerelease.length);
        for (int i = 0; i < commun; i++) {
            c = comparerIdentifiant(prerelease[i], autre.prerelease[i]);
            if (c != 0) {
                return Integer.signum(c);
            }
        }
        // With an equal common prefix the longer list wins: 1.0.0-alpha < 1.0.0-alpha.1.
        return Integer.signum(Integer.compare(prerelease.length, autre.prerelease.length));
    }

    /**
     * Numeric identifiers rank below alphanumeric ones; two alphanumeric ones compare by
     * String.compareTo, so "B" < "a".
     */
    private static int comparerIdentifiant(String a, String b) {
        boolean aNumerique = estNumerique(a);
        boolean bNumerique = estNumerique(b);
        if (aNumerique && bNumerique) {
            return comparerNombres(a, b);
        }
        if (aNumerique) {
            return -1;
        }
        if (bNumerique) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static boolean estNumerique(String identifiant) {
        for (int i = 0; i < identifiant.length(); i++) {
            if (identifiant.charAt(i) < '0' || identifiant.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares digit strings of any length without parsing: strip leading zeros, then the shorter
     * one is smaller, else lexicographic. Example: "007" against "10" becomes "7" against "10",
     * length 1 < 2, so -1; "01" equals "1".
     */
    private static int comparerNombres(String a, String b) {
        String ga = sansZerosInitiaux(a);
        String gb = sansZerosInitiaux(b);
        if (ga.length() != gb.length()) {
            return Integer.compare(ga.length(), gb.length());
        }
        return ga.compareTo(gb);
    }

    private static String sansZerosInitiaux(String chiffres) {
        int i = 0;
        // Stops before the last character, so "000" becomes "0" and not "".
        while (i < chiffres.length() - 1 && chiffres.charAt(i) == '0') {
            i++;
        }
        return chiffres.substring(i);
    }

    @Override
    public boolean equals(Object autre) {
        // Built on compareTo, so "1.0.0+a" equals "1.0.0+b" and "1.0.0-01" equals "1.0.0-1".
        return autre instanceof SemVer s && compareTo(s) == 0;
    }

    @Override
    public int hashCode() {
        int resultat = majeur;
        resultat = resultat * 31 + mineur;
        resultat = resultat * 31 + correctif;
        // Numeric identifiers hash without leading zeros, as compareTo (and so equals) reads them.
        for (String identifiant : prerelease) {
            resultat = resultat * 31
                    + (estNumerique(identifiant) ? sansZerosInitiaux(identifiant) : identifiant).hashCode();
        }
        return resultat;
    }

    @Override
    public String toString() {
        // Components print without leading zeros and without build metadata, e.g. "01.2.3+x"
        // prints "1.2.3"; pre-release identifiers print as stored.
        StringBuilder texte = new StringBuilder()
                .append(majeur).append('.').append(mineur).append('.').append(correctif);
        for (int i = 0; i < prerelease.length; i++) {
            texte.append(i == 0 ? '-' : '.').append(prerelease[i]);
        }
        return texte.toString();
    }
}
