#!/usr/bin/env bash
# Stand-in for the USB crypto tokens (not a real device): makes a token of Debian's softhsm2.
# Usage: make-token.sh DIR LABEL USER_PIN SO_PIN
# DIR gets softhsm2.conf and tokens/: every program that uses the token needs
# SOFTHSM2_CONF=DIR/softhsm2.conf. DIR also gets a link to libsofthsm2.so named exactly as the
# library path of Pkcs11ObjectCounter2: with DIR on LD_LIBRARY_PATH the loader finds it there.
# The cfg/ folder beside this script names libsofthsm2.so for every pkcs11_*.cfg of PkcsLoader.
set -eu
dir=$(realpath -m "$1")
rm -rf "$dir/tokens"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label "$2" --pin "$3" --so-pin "$4"
ln -sf /usr/lib/softhsm/libsofthsm2.so "$dir/C:\\Windows\\System32\\Watchdata\\PROXKey CSP India V3.0\\wdpkcs.dll"
echo "export SOFTHSM2_CONF=$SOFTHSM2_CONF"
