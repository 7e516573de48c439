package nz.raltaza.AMapViewer;

import org.mapsforge.core.model.LatLong;

/**
 * Transverse Mercator projection between geodetic coordinates in degrees and grid
 * easting/northing. Angles are kept internally in radians and ellipsoid lengths in metres.
 */
public class Projections {
	double scaleFactor, originLatitude, false_easting, false_northing, unit_scale;
	double semiMajorAxis, inverseFlattening;

	double e2, e_prime2, centralMeridian, flattening, m0;

	/**
	 * Ellipsoid in metres with the central meridian at 173 degrees. The latitude of origin is the
	 * equator, so m0 is 0 and northings count from the equator plus the false northing.
	 */
	static Projections nzProjection =
		new Projections(6378137.0, 298.257222101,
			/*central meridian*/ Math.toRadians(173.0),
			0.9996,
			/*Lat of origin*/    Math.toRadians(0.0),
			1600000.0, 10000000.0, 1 /*Units*/);

	Projections(double semiMajorAxis, double inverseFlattening, double centralMeridian,
				double scaleFactor, double originLatitude,
				double falseEasting, double falseNorthing, double unitScale) {

		this.centralMeridian = centralMeridian;
		this.scaleFactor = scaleFactor;
		this.originLatitude = originLatitude;
		this.false_easting = falseEasting;
		this.false_northing = falseNorthing;
		this.unit_scale = unitScale;

		double f;
		// An inverse flattening of 0 stands for a sphere: f stays 0 instead of 1/0 becoming
		// infinite, so e2 and e_prime2 are 0.
		if (inverseFlattening == 0.0) f = 0.0;
		else f = 1.0 / inverseFlattening;

		// Set up ellipsoid parameters
		this.semiMajorAxis = semiMajorAxis;
		this.inverseFlattening = inverseFlattening;
		flattening = f;
		// First eccentricity squared. For example, f = 1/298.257 is about 0.0033528, which gives
		// e2 of about 0.0066944.
		e2 = 2.0 * f - (f * f);
		e_prime2 = e2 / (1.0 - e2);

		// Must come after semiMajorAxis and e2 are set, because meridianArc reads those fields.
		m0 = meridianArc(originLatitude);

	}

	/**
	 * y is a meridian distance from the equator in metres, with m0 already added back. The result
	 * is a latitude in radians, from a series in n = f/(2-f) up to n^4. On a sphere n is 0, so
	 * this reduces to y / semiMajorAxis.
	 */
	double footpointLatitude(double y)
	/*
	 * Computes the footpoint latitude for use in converting transverse
	 * Mercator coordinates to ellipsoidal coordinates.
	 **/
	{
		double flattening = this.flattening;
		double semiMajorAxis = this.semiMajorAxis;

		/* Precalculate n and its powers */
		double n = flattening / (2.0 - flattening);
		double n2 = n * n;
		double n3 = n2 * n;
		double n4 = n2 * n2;

		/* Precalculate alpha */
		double alpha =
			semiMajorAxis * (1.0 - n) * (1.0 - n2) *
				(9.0 * n2 / 4.0 + 1.0 + 225.0 * n4 / 64.0);

		/* Precalculate yCoord */
		double yCoord = y / alpha;

		/* Precalculate beta */
		double beta = n * 3.0 / 2.0 - 27.0 * n3 / 32.0;

		/* Precalculate gamma */
		double gamma = n2 * 21.0 / 16.0 - 55.0 * n4 / 32.0;

		/* Precalculate delta */
		double delta = n3 * 151.0 / 96.0;

		/* Precalculate epsilon */
		double epsilon = n4 * 1097.0 / 512.0;

		/* Now calculate the sum of the series */
		return yCoord + (beta * Math.sin(2.0 * yCoord)) +
			(gamma * Math.sin(4.0 * yCoord)) + (delta * Math.sin(6.0 * yCoord)) +
			(epsilon * Math.sin(8.0 * yCoord));


	}

	/**
	 * Takes longitude first and latitude second, both in degrees. Returns {easting, northing},
	 * divided by unit_scale and offset by the false origin. Latitude must lie strictly between -90
	 * and 90, because T divides by cos(latitude).
	 */
	double[] geoToGrid(double longitude, double latitude)
	/*
	   converts geodetic (latitude and longitude) to grid (easting and northing)
	   coordinates, according to the current geodetic and grid parameters, using
	   the Transverse Mercator (TM) projection.
	 */
	{

		double man_lat = Math.toRadians(latitude);
		double man_long = Math.toRadians(longitude);
		double falseNorthing = this.false_northing;
		double falseEasting = this.false_easting;
		double scale_factor = this.scaleFactor;
		double e2 = this.e2;
		double semiMajorAxis = this.semiMajorAxis;
		double centralMeridian = this.centralMeridian;
		double m0 = this.m0;
		double unit_scale = this.unit_scale;

		/* Computes Easting and Northing */

		/*
		 *  Delta Longitude
		 */
		double dLongDr = man_long - centralMeridian;

		// Wraps the offset into [-pi, pi] so longitudes a full turn apart give the same easting.
		// For example, -179 degrees minus 173 is -352 degrees, which becomes 8 degrees.
		while (dLongDr > Math.PI) {
			dLongDr -= 2.0 * Math.PI;
		}
		while (dLongDr < -Math.PI) {
			dLongDr += 2.0 * Math.PI;
		}

		/* Meridian Arc  (M) */
		double marc = meridianArc(man_lat);


		double N, T, T2, T4, T6, psi, poly, aParam, A2;
		double sinLat = Math.sin(man_lat);
		double x = 1.0 - e2 * sinLat * sinLat;
		/* Radius of curvature in the prime vertical */
		N = semiMajorAxis / Math.sqrt(x);
		/* Ratio of the prime vertical to the meridian radius of curvature */
		psi = N / ((1.0 - e2) * N / x);
		double cosLat = Math.cos(man_lat);
		/* Aparam is A */
		aParam = cosLat * dLongDr;
		A2 = aParam * aParam;
		T = sinLat / cosLat;
		T2 = T * T;
		T4 = T2 * T2;
		T6 = T2 * T4;
		double p1 = 1.0 - 6.0 * T2;
		double p2 = 2.0 * T2;

		/* Polynomial for easting */
		poly = (((61.0 - 479.0 * T2 + 179.0 * T4 - T6) / 5040.0 * A2
			+ (((p1 * 4.0 * psi + (T2 * 8.0 + 1.0)) * psi - p2) * psi + T4) / 120.0) * A2
			+ (psi - T2) / 6.0) * A2 + 1.0;

		/*
		 *  Final easting
		 */
		double easting = scale_factor * N * dLongDr * cosLat * poly /
			unit_scale + falseEasting;


		/* Polynomial for northing */
		poly = ((((1385.0 - T2 * 3111.0 + T4 * 543.0 - T6) / 40320.0 * A2
			+ (((((11.0 - 24.0 * T2) * 8.0 * psi - p1 * 28.0) * psi + (1.0 - 32.0 * T2)) * psi - p2) * psi + T4)
			/ 720.0) * A2
			+ ((4.0 * psi + 1.0) * psi - T2) / 24.0) * A2 + 0.5) * A2;

		/* Final Northing */
		double northing = (N * T * poly + marc - m0) * scale_factor /
			unit_scale + falseNorthing;

		double[] r = new double[2];
		r[0] = easting;
		r[1] = northing;
		return r;
	}


	/**
	 * latitude is in radians. Returns the distance along the meridian in metres, using a series in
	 * e2 up to e2^3. The result is 0 at the equator and negative south of it.
	 */
	double meridianArc(double latitude)
	/*
	 * Meridian distance from equator
	 */
	{
		double M0, M2, M4, M6, n2, n3;
		double lat = latitude;

		double ra = semiMajorAxis;
		n2 = e2 * e2;
		n3 = n2 * e2;

		double xx = 1.0 - e2 / 4.0 - n2 * 3.0 / 64.0 - 5.0 * n3 / 256.0;
		M0 = xx * lat;
		M2 = (e2 + n2 / 4.0 + 15.0 * n3 / 128.0) * 0.375 * Math.sin(2.0 * lat);
		M4 = (n2 + 3.0 * n3 / 4.0) * 0.05859375 * Math.sin(lat * 4.0);
		M6 = n3 * 35.0 / 3072.0 * Math.sin(6.0 * lat);
		return ra * (M0 - M2 + M4 - M6);

	}


	/**
	 * Inverse of geoToGrid. Note that LatLong takes latitude first, while geoToGrid takes
	 * longitude first.
	 */
	LatLong gridToGeo(double easting, double northing)
	/*

		converts grid (easting and northing) coordinates to geodetic
		(latitude and longitude) coordinates, according to the current ellipsoid
		and projection parameters.
	 */
	{

		double falseNorthing = this.false_northing;
		double falseEasting = this.false_easting;
		double scale_factor = this.scaleFactor;
		double e2 = this.e2;
		double semiMajorAxis = this.semiMajorAxis;
		double centralMeridian = this.centralMeridian;
		double m0 = this.m0;
		double unit_scale = this.unit_scale;

		// output variables
		double man_lat, man_long;


		double latitude;
		double dEast, dNorth;
		double N, T, T2, D, D2, phi1, psi;
		double R1, SinPhi1, CosPhi1, Tan1, q1;

		/*
		 *  Get the value of phi1, the footpoint latitude.
		 */
		dNorth = ((northing - falseNorthing) * unit_scale /
			scale_factor) + m0;
		phi1 = footpointLatitude(dNorth);


		/*
			Calculate the Meridian Radius of Curvature
		 */

		SinPhi1 = Math.sin(phi1);
		CosPhi1 = Math.cos(phi1);
		q1 = 1.0 - e2 * SinPhi1 * SinPhi1;
		N = semiMajorAxis / Math.sqrt(q1);
		R1 = (1.0 - e2) * N / q1;
		psi = N / R1;

		/*
		   Calculate the necessary functions of E (easting)
		 */

		dEast = (easting - falseEasting) * unit_scale;
		D = dEast / (N * scale_factor);
		D2 = D * D;

		/*
		   Calculate the other necessary functions of phi (latitude)
		 */

		Tan1 = SinPhi1 / CosPhi1;
		T = Tan1 * Tan1;
		T2 = T * T;

		/*
		 *  Latitude (PHI)
		 */
		man_lat = phi1 + Tan1 * D * dEast / (scale_factor * R1) *
			((((((1575.0 * T + 4095.0) * T + 3633.0) * T + 1385.0) / 40320.0 * D2
				- (((((11.0 - T * 24.0) * 8.0 * psi - (21.0 - 71.0 * T) * 12.0) * psi
				+ ((T * 15.0 - 98.0) * T + 15.0) * 15.0) * psi
				+ (-3.0 * T + 5.0) * T * 180.0) * psi + T2 * 360.0) / 720.0) * D2
				+ ((psi * -4.0 + (1.0 - T) * 9.0) * psi + T * 12.0) / 24.0) * D2 - 0.5);

		/*
		 *  ...and longitude (Lambda)
		 */
		man_long = centralMeridian - D / CosPhi1 *
			((((((720.0 * T + 1320.0) * T + 662.0) * T + 61.0) / 5040.0 * D2
				- ((((1.0 - 6.0 * T) * -4.0 * psi + (9.0 - 68.0 * T)) * psi + 72.0 * T) * psi
				+ T2 * 24.0) / 120.0) * D2
				+ (psi + 2.0 * T) / 6.0) * D2 - 1.0);

		// A single +/-360 step is enough only while the computed longitude is within 360 degrees
		// of the range.
		man_long = Math.toDegrees(man_long);
		double x = man_long;
		if (x < -180.0) x += 360.0;
		if (x > 180.0) x -= 360.0;
		latitude = Math.toDegrees(man_lat);
		return new LatLong(latitude, x);
	}
}
