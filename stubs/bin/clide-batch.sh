#!/bin/sh
# Stand-in for clide-batch.sh, the batch program of the commercial CLiDE structure recognizer (not available here):
# recognizes the structures of an image with OSRA (Debian package osra) and writes them, as CLiDE does with
# --format=mrv, to the MRV file beside the image (the image path with the extension .mrv).
# Usage: clide-batch.sh [--format=mrv] [--other-options=...] IMAGE   (other options are ignored;
# without arguments: prints the usage). No structure: no file, and "No structure has been saved" on stderr.
image=
for arg in "$@"; do
    case "$arg" in
        -*) ;;
        *) image=$arg ;;
    esac
done
if [ -z "$image" ]; then
    echo "clide-batch (stand-in handing on to osra)"
    echo "Usage: clide-batch.sh [--format=mrv] IMAGE"
    exit 0
fi
sdf=$(osra -f sdf "$image") || exit 1
if ! echo "$sdf" | grep -q '^M  END$'; then
    echo "No structure has been saved" >&2
    exit 0
fi
# molfiles (V2000) to MRV: atoms with element, 2D coordinates and charge; bonds with order and wedge
echo "$sdf" | awk '
BEGIN { print "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; print "<cml>"; line = 0 }
$0 == "$$$$" { line = 0; next }
{ line++ }
line == 4 { na = substr($0, 1, 3) + 0; nb = substr($0, 4, 3) + 0; split("", charge); next }
line > 4 && line <= 4 + na { i = line - 4; x[i] = $1; y[i] = $2; el[i] = $4; next }
line > 4 + na && line <= 4 + na + nb {
    j = line - 4 - na; b1[j] = substr($0, 1, 3) + 0; b2[j] = substr($0, 4, 3) + 0
    bo[j] = substr($0, 7, 3) + 0; bs[j] = substr($0, 10, 3) + 0; next
}
$1 == "M" && $2 == "CHG" { for (k = 0; k < $3; k++) charge[$(4 + 2 * k)] = $(5 + 2 * k); next }
$1 == "M" && $2 == "END" {
    mol++
    print "<MDocument>"; print "<MChemicalStruct>"; print "<molecule molID=\"m" mol "\">"; print "<atomArray>"
    for (i = 1; i <= na; i++) {
        c = (i in charge) ? " formalCharge=\"" charge[i] "\"" : ""
        print "<atom id=\"a" i "\" elementType=\"" el[i] "\" x2=\"" x[i] "\" y2=\"" y[i] "\"" c "/>"
    }
    print "</atomArray>"; print "<bondArray>"
    for (j = 1; j <= nb; j++) {
        o = bo[j] == 4 ? "A" : bo[j]
        s = bs[j] == 1 ? "W" : bs[j] == 6 ? "H" : ""
        b = "<bond id=\"b" j "\" atomRefs2=\"a" b1[j] " a" b2[j] "\" order=\"" o "\""
        if (s == "") print b "/>"; else print b "><bondStereo>" s "</bondStereo></bond>"
    }
    print "</bondArray>"; print "</molecule>"; print "</MChemicalStruct>"; print "</MDocument>"
}
END { print "</cml>" }' > "${image%.*}.mrv"
