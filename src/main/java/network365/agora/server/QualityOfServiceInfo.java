/*
 * Holds a copy of the persistence settings that QualityOfServiceConfig takes under its lock, so
 * both values are read together and never change afterwards.
 */
package network365.agora.server;

final class QualityOfServiceInfo {

	private boolean persistenceEnabled;
	private int basePersistLevel;
	
	
	
	QualityOfServiceInfo(boolean persistenceEnabled, int basePersistLevel) {
		this.persistenceEnabled		= persistenceEnabled;
		this.basePersistLevel		= basePersistLevel;
	}
	
	
	boolean getPersistenceEnabled() {
		return persistenceEnabled;
	}
	
	
	/**
	 * Values taken from QualityOfServiceConfig are 0, 1 or 2, which it saves as low, normal or
	 * high.
	 */
	int getBasePersistLevel() {
		return basePersistLevel;
	}	
	
}
