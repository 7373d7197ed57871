package melrorio.shaders;

/** the room's shader: lit surfaces, or flat ones while dimensions (quotations) are shown */
public class SceneShader extends DiffuseShader {

	private boolean quotsMode;

	public void setQuotsMode(boolean quotsMode) {
		this.quotsMode = quotsMode;
	}

	@Override
	protected boolean isFlat() {
		return quotsMode;
	}
}
