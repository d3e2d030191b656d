#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied, puts their classes on the class path and
# runs Debian's aapt over the app's and the libraries' resources (R classes and the resource apk
# that Robolectric loads).
set -euo pipefail
target="$1"
x="$target/aar-x"
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # dir of .aar files, where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$x/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; fi
      done
    fi
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  d="$x/$(basename "$aar" .aar)"
  case "$(basename "$d")" in support-*|customtabs-*|cardview-v7-*|OneSignal-*) continue;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
