#!/usr/bin/env bash
# Makes a mapsforge .map file from a small .osm XML file with Debian's osmosis and
# libmapsforge-java (apt-get install -y osmosis libmapsforge-java); map languages en and mi.
# Usage: make-test-map.sh in.osm out.map   (the .osm needs a <bounds> element)
set -eu
J=/usr/share/java
CP=$(ls /usr/share/osmosis/*.jar $J/jpf.jar $J/commons-compress.jar $J/commons-codec.jar $J/commons-io.jar \
  $J/protobuf.jar $J/osmpbf.jar $J/mapsforge-core-0.17.0.jar $J/mapsforge-map-0.17.0.jar \
  $J/mapsforge-map-reader-0.17.0.jar $J/mapsforge-map-writer-0.17.0.jar $J/guava.jar $J/trove4j.jar \
  $J/jts-core.jar $J/kxml2.jar | tr '\n' ':')
mkdir -p "$(dirname "$2")"
java -cp "$CP" org.openstreetmap.osmosis.core.Osmosis -q --rx file="$1" --mw file="$2" preferred-languages=en,mi
