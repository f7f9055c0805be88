#!/bin/sh
# Builds the aster_ygg stand-in into target/native/libaster_ygg.so (needs gcc).
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$root/target/native"
gcc -O2 -shared -fPIC -Wall -o "$root/target/native/libaster_ygg.so" "$root/stubs/aster_ygg/aster_ygg.c" -lpthread
