package braverex.jpos;

/**
 * Printer service base that PortObj and the port threads share with the cash drawer: PpRead and
 * CrRead report the cover and paper state through it, and PpWrite writes its data list to the
 * printer through wComm.
 */
class PpService extends DeviceService {

	DataList dl = new DataList();
	boolean m_CoverOpen;
	boolean m_RecEmpty;
	PortObj po;

	int wComm(byte[] data) {
		return po.wComm(data, m_sleep, 1);
	}

	int wComm(String data) {
		return po.wComm(data, 1);
	}
}
