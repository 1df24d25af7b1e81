package connector;

/**
 * Zpracování odpovědi systému SÚKL a vypsání vhodného dialogu.
 *
 */
public class Reply {

    /**
     * XML odpověď.
     */
    XMLMessage message;

    /**
     * Konstruktor pro zpracování a vytvoření dialogu.
     *
     * @param zprava Xml zpráva od SÚKL
     */
    public Reply(XMLMessage zprava) {
        // The reply is processed and shown right away, so creating the object is enough to handle
        // a response.
        this.message = zprava;
        print();
    }

    /**
     * Uložení dat a vypsání dialogu podle odpovědi.
     */
    private void print() {
        if (fullReply()) {
            // A fault only stores the SUKL reply; local document data is neither saved nor
            // deleted.
            if (message.getFault()) {
                FullReplyDialog.printSUKLFault(message.getRootElement(), message.getMessage(),
                        message.getFaultNumber(), message.getFaultDescription());
                SavePrescription.ulozOdpovedSuklu(message);
            } else if (message.getWarning()) {
                // With a warning the request was still carried out, so local data is updated the
                // same way as on success before the warning is shown.
                if (isZalozeni()) {
                    SavePrescription.ulozUdaje(message);
                } else if (isZruseni()) {
                    SavePrescription.vymazUdaje(message);
                } else if (isZmena()) {
                    // A change is stored as deleting the old data and then saving the new, in that
                    // order.
                    SavePrescription.vymazUdaje(message);
                    SavePrescription.ulozUdaje(message);
                }
                FullReplyDialog.printSUKLWarn(message.getRootElement(), message.getMessage(),
                        message.getFaultNumber(), message.getFaultDescription());
                SavePrescription.ulozOdpovedSuklu(message);
            } else {
                SavePrescription.ulozOdpovedSuklu(message);
                // A full reply with neither fault nor warning stores the response and ends without
                // any dialog.
                System.exit(0);
            }
        } else if (isZalozeni()) {
            SavePrescription.ulozUdaje(message);
            ShortReplyDialog.printShortReply("Doklad byl \u00fasp\u011b\u0161n\u011b zalo\u017een");
        } else if (isZruseni()) {
            SavePrescription.vymazUdaje(message);
            ShortReplyDialog.printShortReply("Doklad byl \u00fasp\u011b\u0161n\u011b zru\u0161en");
        } else if (isZmena()) {
            SavePrescription.vymazUdaje(message);
            SavePrescription.ulozUdaje(message);
            ShortReplyDialog.printShortReply("Doklad byl \u00fasp\u011b\u0161n\u011b zm\u011bn\u011bn");
        } else {
            ShortReplyDialog.printShortReply("Zpr\u00e1va byla \u00fasp\u011b\u0161n\u011b odesl\u00e1na");
        }
    }

    /**
     * Kontrola, zda se jedná o plnou odpověď.
     *
     * @return true, pokud se má vypsat plná odpověď
     */
    private boolean fullReply() {
        boolean full = true;
        // A short reply is used only for success without fault or warning on a create, cancel or
        // change; everything else gets the full dialog.
        if (!(message.getFault() || message.getWarning())) {
            if (isZalozeni() || isZruseni() || isZmena()) {
                full = false;
            }
        }
        return full;
    }

    /**
     * Kontrola, zda jde o odpověď na založení dokladu.
     *
     * @return true, pokud jde o založení
     */
    private boolean isZalozeni() {
        return message.getRootElement().equalsIgnoreCase("ZalozeniPredpisuOdpoved") || message.getRootElement().equalsIgnoreCase("ZalozeniOckovaniOdpoved");
    }

    /**
     * Kontrola, zda jde o odpověď na zrušení dokladu.
     *
     * @return true, pokud jde o zrušení
     */
    private boolean isZruseni() {
        return message.getRootElement().equalsIgnoreCase("ZruseniPredpisuOdpoved") || message.getRootElement().equalsIgnoreCase("ZruseniDokladuOdpoved");
    }

    /**
     * Kontrola, zda jde o odpověď na změnu dokladu.
     *
     * @return true, pokud jde o změnu
     */
    private boolean isZmena() {
        return message.getRootElement().equalsIgnoreCase("ZmenaPredpisuOdpoved") || message.getRootElement().equalsIgnoreCase("ZmenaOckovaniOdpoved");
    }
}
