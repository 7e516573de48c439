package nz.raltaza.AMapViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;

/** Coordinate parsing and the NZTM projection (reference values from PROJ's tmerc). */
public class CoordinatesTest {
    @Test
    public void parsesDegreesMinutesSecondsWithHemisphere() {
        assertEquals(-41.5, CoordinateParser.parseCoordinate("41 30 S", "N", "S"), 1e-9);
        assertEquals(174.0 + 46 / 60.0 + 36 / 3600.0, CoordinateParser.parseCoordinate("174 46 36 e", "E", "W"), 1e-9);
        assertEquals(-41.25, CoordinateParser.parseCoordinate("-41,25", "N", "S"), 1e-9);
        assertTrue(Double.isNaN(CoordinateParser.parseCoordinate("north", "N", "S")));
        CoordinateParser.LatLonPair pair = CoordinateParser.parsePair("172 30 W", "43 S");
        assertEquals(-172.5, pair.lon, 1e-9);
        assertEquals(-43.0, pair.lat, 1e-9);
    }

    @Test
    public void nztmBothWays() {
        double[][] known = { // lon, lat, easting, northing
            {174.7762, -41.2865, 1748735.553, 5427916.479},
            {172.6362, -43.5321, 1570604.409, 5180029.368},
            {176.0, -37.5, 1865201.870, 5845429.846}};
        for (double[] k : known) {
            double[] en = Projections.nzProjection.geoToGrid(k[0], k[1]);
            assertEquals(k[2], en[0], 0.01);
            assertEquals(k[3], en[1], 0.01);
            LatLong back = Projections.nzProjection.gridToGeo(k[2], k[3]);
            assertEquals(k[1], back.latitude, 1e-7);
            assertEquals(k[0], back.longitude, 1e-7);
        }
    }
}
