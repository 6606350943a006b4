/*
 * Visitor over the GeoJSON types, with one visit overload per type, each returning a T, so callers
 * can compute per-type results without type checks.
 */
package org.geojson;

@SuppressWarnings("UnusedDeclaration")
public interface GeoJsonObjectVisitor<T> {

    public T visit(FeatureCollection featureCollection);

    public T visit(GeometryCollection geometryCollection);

    public T visit(Point point);

    public T visit(Feature feature);

    public T visit(MultiPoint multiPoint);

    public T visit(LineString lineString);

    public T visit(MultiLineString multiLineString);
    
    public T visit(Polygon polygon);

    public T visit(MultiPolygon multiPolygon);

}
