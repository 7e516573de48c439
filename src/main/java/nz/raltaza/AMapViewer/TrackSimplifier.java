/*
 * Turns a stream of location samples into a track. Samples are averaged over windows of 4 or 10
 * seconds, and each average is written to the writer if one is set and then kept in points. Until
 * the track first reaches more than 30 m from its start, averages are added as they come. At that
 * point the points around the start are trimmed and simplifying begins, after which addPoint drops
 * or merges averages that add little shape. Points that arrive after a long pause near the last
 * kept point wait in pending until the track moves on, and finish adds what is left and trims the
 * points where the track ended at a standstill.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.util.LatLongUtils;

import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

class TrackSimplifier {
    /**
     * Time of the sample that opened the current window. Starting at 0 means the first sample
     * opens a window without flushing anything.
     */
    long lastFlushTime = 0;
    double sumLatitude = 0;
    double sumLongitude = 0;
    double sumAltitude = 0;
    long sumTime = 0;
    int sampleCount = 0;
    /**
     * Largest accuracy value in the window, so an average carries the worst accuracy among its
     * samples.
     */
    double maxAccuracy = 0;
    boolean simplifying;
    final List<TrackPoint> points;
    double flushCount;
    /**
     * Before simplifying starts, this is the straight-line distance from the first point to the
     * newest. Afterwards it is the summed length, updated by addPoint's result.
     */
    double trackLength = 0;
    OutputStreamWriter writer;
    Deque<TrackPoint> pending = new ArrayDeque<>();
    /**
     * Set when the last point replaced its predecessor, so the next point cannot replace it again.
     */
    boolean replacedLast;

    TrackSimplifier() {
        points = new ArrayList<>(100);
    }

    TrackSimplifier(List<TrackPoint> points) {
        // Keeps the caller's list itself, so the caller sees every change to points.
        this.points = points;
    }

    /**
     * Returns null for an empty window, which finish relies on to skip adding a point.
     */
    private TrackPoint takeAverage() {
        if (sampleCount > 0) {
            double averageLatitude = sumLatitude / sampleCount;
            double averageLongitude = sumLongitude / sampleCount;
            // sumAltitude holds summed altitudes, so this is the mean altitude.
            double averageAltitude = sumAltitude / sampleCount;
            long averageTime = sumTime / sampleCount;
            return new TrackPoint(averageLatitude, averageLongitude,
                    averageAltitude,
                    maxAccuracy, averageTime, false);
        } else {
            return null;
        }
    }

    // returns the change in track length
    double addPoint(TrackPoint current) {
        // Example: accuracy 8 gives a 20 m cluster distance and an 8 m minimum step, while
        // accuracy 15 gives 30 m and 15 m.
        double clusterDistance = Math.max(current.accuracy * 2, 20);
        double minDistance = Math.max(current.accuracy, 5);
        if (points.size() == 0) {
            points.add(current);
            return 0;
        }

        TrackPoint previous = points.get(points.size() - 1);
        double d = MapFileUtils.distance(current, previous);
        // The second point is always kept, because the line test below needs two earlier points.
        if (points.size() < 2) {
            points.add(current);
            replacedLast = false;
            return d;
        }

        // lots of logic in here to delete points
        if (d >= clusterDistance) {
            // Moving away after a pause: up to four pending points are examined from the newest
            // back. The scan stops at a point with accuracy over 20 or one within 2 m of previous,
            // both left out, or at one within 4 m, which is kept.
            if (pending.size() > 0) {
                Deque<TrackPoint> pendingPoints = new ArrayDeque<>();
                // can go back multiple points in pending to link up
                int ocount=0;
                while (pending.size() > 0 && (ocount++ < 4)) {
                    TrackPoint c = pending.removeLast();
                    if (c.accuracy>20) break;
                    double addDistance = MapFileUtils.distance(c, previous);
                    if (addDistance<2) break;
                    if (addDistance<4){
                        // Using addFirst while taking points from the end keeps the kept points in
                        // time order.
                        pendingPoints.addFirst(c);
                        break;
                    }
                    pendingPoints.addFirst(c);
                }
                if (pending.size() > 0) {
                    pending.clear(); // discard the remaining pending points
                }
                points.addAll(pendingPoints);

            }
            // The returned length counts only the step from previous, not any pending points added
            // before it.
            points.add(current);
            replacedLast = false;
            return d;
        } else {
            // Once previous is more than 60 s old, every later point close to it is also queued,
            // because previous does not change until a point lies a cluster distance away.
            if ((current.time - previous.time) > 60 * 1000) {
                // too long a gap
                pending.addLast(current);
                return 0;
            }
            if (pending.size() > 0) {
                pending.clear();
            }

            if (d < minDistance) { // new point is almost at previous point
                // so ignore it
                return 0;
            }
            TrackPoint prevprev = points.get(points.size() - 2);
            double prevDistance = MapFileUtils.distance(prevprev, previous);
            // A point for which MapFileUtils.segmentDistance(previous, prevprev, current) is not
            // above 2 replaces previous instead of being appended, unless previous was itself a
            // replacement.
            if (!replacedLast && !(MapFileUtils.segmentDistance(previous, prevprev, current) > 2)) {
                // new point is close to the line through the two previous points
                double m = MapFileUtils.distance(current, prevprev);
                replacedLast = true; // dont refind this point on next iteration
                points.set(points.size() - 1, current);
                // Length change from the replacement: if prevprev to previous was 50 m and
                // prevprev to current is 80 m, the track grows by 30 m.
                return m - prevDistance;
            } else {
                // may not be on line between two previous points
                points.add(current);
                replacedLast = false;
                return d;
            }

        }
    }

    boolean addSample(TrackPoint sample) {
        int averagingDuration; // milliseconds
        // Window is 4 s when the last segment exceeded 2 m/s, else 10 s. Points with equal times
        // divide by zero: Infinity selects 4 s, NaN (zero distance) 10 s.
        if (points.size() > 1) {
            TrackPoint prevprev = points.get(points.size() - 2);
            TrackPoint prev = points.get(points.size() - 1);
            double d = MapFileUtils.distance(prevprev, prev);
            double seconds = ((prev.time - prevprev.time) / 1000.0);
            double speed = d / seconds;
            if (speed > 2) {
                averagingDuration = 4000;
            } else {
                averagingDuration = 10000;
            }
        } else {
            averagingDuration = 10000;
        }
        boolean added = false;
        // Example: with a 10 s window, the first sample more than 9.5 s after the window opened
        // triggers a flush. That sample goes into the next window, not the flushed one.
        if ((sample.time - lastFlushTime) > (averagingDuration - 500)) {
            // average last seconds of points, 500 ms fudgeFactor
            if (sampleCount > 0) {
                flushCount++;
                TrackPoint avgPoint = takeAverage();
                if (this.writer != null) {
                    // A failed write is only printed, and the point is still kept.
                    try {
                        GpxTrack.writeTrackPoint(writer, avgPoint);
                        writer.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!simplifying) {
                    points.add(avgPoint);
                    if (points.size() >= 2) {
                        // This is only the distance from the start, not a summed length.
                        trackLength = LatLongUtils.sphericalDistance(avgPoint, points.get(0));
                    }
                    if (points.size() >= 2 && (trackLength > 30)) {
                        // cut away the points near the start
                        int i = findCutIndexFromStart();
                        if (i > 0) {
                            points.subList(0, i).clear();
                            trackLength = 0;
                            // trackLength is recomputed as a summed length over the remaining
                            // points, and addPoint's changes are added to it from then on.
                            for (int j = 1; j < points.size(); j++) {
                                trackLength += LatLongUtils.sphericalDistance(points.get(j), points.get(j - 1));
                            }
                        }
                        // Simplifying starts even when nothing is cut.
                        simplifying = true;
                    }
                } else {
                    double d = addPoint(avgPoint);
                    trackLength += d;
                }
                maxAccuracy = 0;
                sumLatitude = 0;
                sumLongitude = 0;
                sumAltitude = 0;
                sampleCount = 0;
                sumTime = 0;
                added = true;
            }
            lastFlushTime = sample.time;
        }
        sumLatitude += sample.latitude;
        sumLongitude += sample.longitude;
        sumAltitude += sample.altitude;
        sumTime += sample.time;
        if (sample.accuracy > maxAccuracy) {
            maxAccuracy = sample.accuracy;
        }
        sampleCount++;
        // True only when this sample caused an averaged point to be produced.
        return added;
    }

    int findCutIndex() {
        // return index to properly cut on complete stoppages
        int count = points.size();
        int result = count - 1;
        if (count != 0) {
            TrackPoint lastPoint = points.get(result);
            int cut = result;
            // cut ends as the lowest index within 3 m of the last point, among the points scanned
            // before the first one more than 30 m away.
            for (int i = result; i >= 0; i--) {
                double test = LatLongUtils.sphericalDistance(points.get(i), lastPoint);
                if (test < 3) {
                    cut = i;
                }
                if (test > 30) {
                    // Example: with last index 20, points 14 to 20 within 3 m and point 10 the
                    // first over 30 m away, the result is min(16, 14) = 14, so finish keeps points
                    // up to index 14.
                    return Math.min(i + 6, cut); // quite far back
                }
            }
            // If no point is more than 30 m away, the whole track is kept.
            return result;
        }
        return 0;
    }

    int findCutIndexFromStart() {
        // return index of the points to cut off the start
        int count = points.size();
        int result = 0; // 0 is the first point
        if (count != 0) {
            TrackPoint firstPoint = points.get(0);
            for (int i = 1; i < count; i++) {
                double test = LatLongUtils.sphericalDistance(points.get(i), firstPoint);
                if (test < 3) {
                    result = i;
                }
                if (test > 30) {
                    return Math.max(result, i - 6); // quite far back
                }
            }
        }
        return 0; // no point more than 30 m from the start
    }

    void finish() {
        // Pending points are added unaveraged, followed by the unfinished window's average.
        points.addAll(pending);
        TrackPoint avgPoint = takeAverage();
        if (avgPoint != null) {
            points.add(avgPoint);
        }
        int index = findCutIndex();
        // An empty or one-point list gives index 0, so nothing is removed.
        if (index < (points.size() - 1)) {
            points.subList(index + 1, points.size()).clear();
        }

    }
}
