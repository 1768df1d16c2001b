package cs.arizona.tau.xml;

/**
 * An itemIdentifierCorrespondence of a temporal bundle: the identifier oldRef of the previous
 * schema version corresponds to newRef of this one, bridged by mappingType (useOld, useNew or
 * useBoth).
 */
public class ItemIdentifierCorr {
	private String oldRef;
	private String newRef;
	private String mappingType;

	public ItemIdentifierCorr(String oldRef, String newRef, String mappingType) {
		this.oldRef = oldRef;
		this.newRef = newRef;
		this.mappingType = mappingType;
	}

	public String getOldRef() {
		return oldRef;
	}

	public String getNewRef() {
		return newRef;
	}

	public String getMappingType() {
		return mappingType;
	}
}
