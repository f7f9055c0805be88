#!/bin/sh
# Builds the aster_zk stand-in into target/native/libaster_zk.so (needs gcc and Debian's libargon2-dev).
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$root/target/native"
gcc -O2 -shared -fPIC -Wall -o "$root/target/native/libaster_zk.so" "$root/stubs/aster_zk/aster_zk.c" -largon2 -lpthread
