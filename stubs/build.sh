#!/bin/bash
# Builds the native stand-ins (each folder's build.sh) into target/native, where JNA finds them (jna.library.path).
set -e
cd "$(dirname "$0")/.."
mkdir -p target/native
for b in stubs/*/build.sh; do bash "$b"; done
