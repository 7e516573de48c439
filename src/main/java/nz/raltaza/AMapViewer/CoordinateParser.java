package nz.raltaza.AMapViewer;

public abstract class CoordinateParser
{

    // Accepts degrees with optional minutes and seconds separated by spaces; the negative letter flips the sign
    public static double parseCoordinate(String raw, String positive, String negative) {
        String s = raw;
        // A comma is accepted as the decimal separator, and letters match in either case.
        s = s.replace(',','.');
        s = s.replace(positive,"");
        s = s.replace(positive.toLowerCase(),"");
        boolean minus = false;
        if (s.contains(negative)) {
            s = s.replace(negative, "");
            minus = true;
        }
        if (s.contains(negative.toLowerCase())) {
            s = s.replace(negative.toLowerCase(), "");
            minus = true;
        }
        // The letter may stand first ("S 41 30"); a leading minus negates the whole value.
        s = s.trim();
        if (s.startsWith("-")) {
            s = s.substring(1);
            minus = true;
        }

        // Any parse failure gives NaN. Example: "41 30 S" gives -(41 + 30/60) = -41.5.
        double rval = Double.NaN;
        try {
            String[] parts = s.split(" +");

            rval = Double.parseDouble(parts[0]);
            if (parts.length>1) rval += Double.parseDouble(parts[1])/60.0;
            if (parts.length>2) rval += Double.parseDouble(parts[2])/3600.0;
        }
        catch (Exception e) {
            rval = Double.NaN;
        }
        // Only a positive value is flipped, so NaN stays NaN.
        if (minus && rval>0.0)
            rval = -rval;
        return rval;
    }

    /**
     * Longitude comes first, then latitude.
     */
    public static LatLonPair parsePair(String lonstr, String latstr) {
        double lng = parseCoordinate(lonstr,"E","W");
        double lat = parseCoordinate(latstr,"N","S");
        return new LatLonPair(lng,lat);
    }

    public static class LatLonPair {
        double lon;
        double lat;

        LatLonPair(double lng, double lat) {
            this.lon = lng;
            this.lat = lat;
        }
    }
}
