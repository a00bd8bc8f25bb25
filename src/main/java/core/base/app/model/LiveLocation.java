package core.base.app.model;

public class LiveLocation {
}
