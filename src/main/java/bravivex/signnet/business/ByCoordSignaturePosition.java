package bravivex.signnet.business;

public abstract class ByCoordSignaturePosition extends SignaturePosition {
	/**
	 * Página de la firma, empezando en 1.
	 */
	private int page = 1;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
