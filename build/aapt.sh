#!/usr/bin/env bash
# Compiles src/main/AndroidManifest.xml, res/ and assets/ with Debian's aapt into
# target/resources.ap_, giving every resource the id that the committed
# no.ixvomex.safetyalarm.R gives it (through a public.xml made here).
# Usage: build/aapt.sh <framework-res.apk>
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
main=src/main
r_java=$main/java/no/ixvomex/safetyalarm/R.java
out=target/aapt
rm -rf "$out"
mkdir -p "$out/scratch" "$out/values/values"

# First pass: which resources does res/ define?
aapt package -f -m -J "$out/scratch" -M "$main/AndroidManifest.xml" -S "$main/res" \
    -A "$main/assets" -I "$framework" >/dev/null

# public.xml with the committed ids; ids get an <item type="id"/> so that
# those made only by @+id count as defined.
awk '
    FNR == NR {
        if ($0 ~ /class [a-z]+ \{/) { type = $0; sub(/.*class /, "", type); sub(/ .*/, "", type) }
        else if ($0 ~ /int [A-Za-z0-9_]+=0x/) {
            line = $0; sub(/.*int /, "", line); sub(/;.*/, "", line)
            split(line, kv, "="); ids[type "/" kv[1]] = kv[2]
        }
        next
    }
    /class [a-z]+ \{/ { type = $0; sub(/.*class /, "", type); sub(/ .*/, "", type); next }
    /int [A-Za-z0-9_]+=0x/ {
        name = $0; sub(/.*int /, "", name); sub(/=.*/, "", name)
        key = type "/" name
        if (key in ids) {
            if (type == "id") items = items "    <item type=\"id\" name=\"" name "\"/>\n"
            publics = publics "    <public type=\"" type "\" name=\"" name "\" id=\"" ids[key] "\"/>\n"
        }
    }
    END { printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s%s</resources>\n", items, publics }
' "$r_java" "$out/scratch/no/ixvomex/safetyalarm/R.java" > "$out/values/values/public.xml"

aapt package -f -M "$main/AndroidManifest.xml" -S "$out/values" -S "$main/res" --auto-add-overlay \
    -A "$main/assets" -I "$framework" -F target/resources.ap_
