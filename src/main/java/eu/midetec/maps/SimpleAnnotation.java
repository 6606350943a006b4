package eu.midetec.maps;

/**
 * An annotation holding its values in fields; direction and speed start at 0.
 */
public class SimpleAnnotation implements Annotation {
	private static final long serialVersionUID = 1L;

	private String title;
	private String subtitle;
	private Coordinate coordinate;
	private float direction;
	private double speed;

	public SimpleAnnotation() {
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public Coordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	@Override
	public float getDirection() {
		return direction;
	}

	@Override
	public double getSpeed() {
		return speed;
	}
}
