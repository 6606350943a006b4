package eu.rallanor.utils;

import android.location.Location;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.geojson.LngLatAlt;
import org.geojson.MultiPoint;
import org.osmdroid.util.GeoPoint;

@EBean
public class DistanceToTargetCalculator {
    @Bean
    TaskDataSource mTaskDataSource;

    /**
     * Returns 0.0 when the task has no route objects, the route is not a MultiPoint, or location
     * is null.
     */
    public Double calculate(Task task, Location location) {
        Double distance = 0.0;
        List<TaskObject> taskObjects = mTaskDataSource.getTaskObjects(task, Collections2
                .transform(task.getRoutes(), TaskObject.ID_EXTRACTOR));

        if (!taskObjects.isEmpty()) {
            // Only the first route is used
            TaskObject taskObject = taskObjects.get(0);
            distance = calculateFromRoute(taskObject, location);
        }

        return distance;
    }

    private Double calculateFromRoute(TaskObject taskObject, Location location) {
        Double distance = 0.0;
        if (taskObject.getGeoJSON() != null && taskObject.getGeoJSON() instanceof MultiPoint) {
            distance = calculateFromMultiPoint((MultiPoint) taskObject.getGeoJSON(), location);
        }
        return distance;
    }

    private Double calculateFromMultiPoint(MultiPoint multiPoint, Location location) {
        Double distance = 0.0;
        if (location != null) {
            GeoPoint to = Utils.convert(location);
            List<GeoPoint> points = getGeoPoints(multiPoint);
            // Index of the first remaining point: the end of the nearest segment, or the nearest
            // vertex.
            int closestPointIndex = findClosestPoint(to, points);
            if (closestPointIndex >= 0) {
                // Adds the leg from the current position to that point and then each later leg to
                // the route's end.
                for (int i = closestPointIndex, n = points.size(); i < n; i++) {
                    GeoPoint from = to;
                    to = points.get(i);
                    distance += from.distanceTo(to);
                }
            }
        }
        return distance;
    }

    private List<GeoPoint> getGeoPoints(MultiPoint multiPoint) {
        return Lists.transform(multiPoint.getCoordinates(), new Function<LngLatAlt, GeoPoint>() {
            @Override
            public GeoPoint apply(LngLatAlt input) {
                return Utils.toPoint(input);
            }
        });
    }

    /**
     * Returns -1 only for an empty list; a single point falls through to the vertex search.
     */
    int findClosestPoint(GeoPoint location, List<GeoPoint> points) {

        double distance = Double.MAX_VALUE;
        int closestPoint = -1;

        // Only segments whose foot of the perpendicular lies inside the segment are compared.
        for (int i = 0, n = points.size() - 1; i < n; i++) {
            GeoPoint a = points.get(i);
            GeoPoint b = points.get(i + 1);
            if (projectionIsBetweenAB(location, a, b)) {
                double disToSegment = distanceToSegment(location, a, b);
                if (disToSegment < distance) {
                    closestPoint = i + 1;
                    distance = disToSegment;
                }
            }
        }

        // Comparisons carry on from Double.MAX_VALUE, because no segment matched.
        if (closestPoint == -1) {
            // Fall back to the nearest vertex
            for (int i = 0, n = points.size(); i < n; i++) {
                GeoPoint p = points.get(i);
                // This is in metres while segment distances are squared degrees, so the two are
                // never compared together.
                double disToPoint = location.distanceTo(p);
                if (disToPoint < distance) {
                    closestPoint = i;
                    distance = disToPoint;
                }
            }
        }

        return closestPoint;
    }

    /**
     * Distance from a point to a line.
     * 
     * @param p
     *            the point to be measured
     * @param a
     *            the start point of the line
     * @param b
     *            the end point of the line
     * @return the distance from the point to the line
     */
    public static double distanceToLine(GeoPoint p, GeoPoint a, GeoPoint b) {
        final double radius = 6371000; // meters

        double distAC = a.distanceTo(p) / radius; // Angular distance in radians.
        double tc = Math.toRadians(a.bearingTo(p));
        double tb = Math.toRadians(a.bearingTo(b));

        // Cross-track formula on a sphere of radius 6371000 m; the sign tells which side of the
        // line p lies on.
        return Math.asin(Math.sin(distAC) * Math.sin(tc - tb)) * radius;
    }

    /**
     * Squared distance from a point to a line segment, in coordinate units.
     * 
     * @param p
     *            the point to be measured
     * @param a
     *            the start point of the line segment
     * @param b
     *            the end point of the line segment
     * @return the squared distance from the point to the line segment.
     */
    public static double distanceToSegment(GeoPoint p, GeoPoint a, GeoPoint b) {
        GeoPoint ab = minus(b, a);
        GeoPoint pa = minus(a, p);
        // Takes away from pa its projection onto ab, leaving the perpendicular part; flat lat/lon
        // maths, no earth curvature.
        GeoPoint c = minus(pa, multiply(ab, dot(ab, pa) / dot(ab, ab)));

        return dot(c, c);
    }

    /**
     * Whether the projection of a point lies within the segment.
     * 
     * @param p
     *            the point to be projected.
     * @param a
     *            the start point of the line segment.
     * @param b
     *            the end point of the line segment.
     * @return {@code true} if the projection is within the segment; {@code false} otherwise
     */
    public static boolean projectionIsBetweenAB(GeoPoint p, GeoPoint a, GeoPoint b) {

        GeoPoint ab = minus(b, a);

        final double magAbSquared = dot(ab, ab);

        // A zero-length segment has no projection, so it is never counted as a match.
        if (magAbSquared == 0) {
            return false;
        } else {
            double u = dot(minus(p, a), ab) / magAbSquared;
            // u is the position of the projection along ab: 0 at a and 1 at b.
            return u >= 0 && u <= 1;
        }

    }

    private static GeoPoint minus(GeoPoint p, GeoPoint q) {
        return new GeoPoint(p.getLatitude() - q.getLatitude(), p.getLongitude() - q.getLongitude());
    }

    private static GeoPoint multiply(GeoPoint p, double alpha) {
        return new GeoPoint(p.getLatitude() * alpha, p.getLongitude() * alpha);
    }

    private static double dot(GeoPoint p, GeoPoint q) {
        return p.getLatitude() * q.getLatitude() + p.getLongitude() * q.getLongitude();
    }

}
