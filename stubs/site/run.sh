#!/usr/bin/env bash
# The blog site's stand-in: makes its keys (target/site), compiles it and runs it in the foreground
# on ports 80 (http) and 443 (https), seeded from stubs/site/site-data.txt. Ctrl-C stops it.
# Usage, from the project root: bash stubs/site/run.sh
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/site/keys.sh target/site
rm -rf target/site/classes
mkdir -p target/site/classes
javac --release 17 -d target/site/classes $(find stubs/site/src -name '*.java')
exec java -cp target/site/classes sitestub.SiteServer stubs/site/site-data.txt target/site/site.p12
