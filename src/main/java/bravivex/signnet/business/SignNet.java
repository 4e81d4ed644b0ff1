package bravivex.signnet.business;

public abstract class SignNet {
	/**
	 * Información adicional del certificado digital.
	 */
    private CertInfo certInfo;
    
    public CertInfo getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(CertInfo certInfo) {
        this.certInfo = certInfo;
    }

    /**
	 * Instancia un tipo concreto de SignNet
	 * @param signerType Tipo de firma a ser utilizado
	 * @return Instancia determinado por signerType
	 */
	public static SignNet getInstance(SignerType signerType){
		return SignNet.getInstance(signerType, null);
	}

	/**
	 * Instancia un tipo concreto de SignNet
	 * @param signerType Tipo de firma a ser utilizado
	 * @return Instancia determinado por signerType
	 */
	public static SignNet getInstance(SignerType signerType, CertInfo certInfo){
		SignNet signNet = null;
		
		switch(signerType){
			case VISIBLE_PDF_SIGNER:{
				signNet = new SignNetVisiblePdf();
				break;
			}
			case INVISIBLE_PDF_SIGNER:{
				signNet = new SignNetInvisiblePdf();
				break;
			}
			case PKCS7_SIGNER:{
				signNet = new SignNetPKCS7();
				break;
			}
			case XMLDSIGN_SIGNER:{
				signNet = new SignNetXmlDSign();
				break;
			}
		}

		signNet.setCertInfo(certInfo);
		return signNet;
	}
	
	public abstract Parameters getParameters();
}
