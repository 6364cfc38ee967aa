package dorvetix.util;

import dorvetix.ldap.ad.LDAPOU;

import ixletec.TConfig;

/**
 * Each builder below walks a Param's sub-elements in order and copies recognised values onto a new
 * object. Element names are matched case-sensitively, and a later element overwrites the same
 * field set by an earlier one.
 */
public class TMConfig implements TConfig {

    /**
     * getListener
     *
     * @param listenerParam Param
     * @return Listener
     */
    private Listener getListener(Param listenerParam) {
        Param subParam = null;
        int iSize = listenerParam.alSubParam.size();
        int k = 0;
        Listener tempListener = new Listener();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) listenerParam.alSubParam.get(k);
            if (subParam.ElementName.equals("IP")) {
                if (subParam.ParamValue != null) {
                    // The IP is stored as given, without trimming.
                    tempListener.ip = new String(subParam.ParamValue);
                }
            }
            else if (subParam.ElementName.equals("PORT")) {
                if (subParam.ParamValue != null) {
                    // The value is not trimmed, so surrounding spaces or any non-numeric text make
                    // parseInt throw NumberFormatException. An empty PORT element yields port 0.
                    tempListener.port = Integer.parseInt(subParam.ParamValue);
                }
                else {
                    tempListener.port = 0;
                }
            }
            else if (subParam.ElementName.equals("SSL")) {
                if (subParam.ParamValue != null) {
                    tempListener.ssl = Util.getBool4String(subParam.ParamValue);
                }
            }
        }
        return tempListener;
    }

    /**
     * getGateway
     *
     * @param gatewayParam Param
     * @return Gateway
     */
    private Gateway getGateway(Param gatewayParam) {
        Param subParam = null;
        int iSize = gatewayParam.alSubParam.size();
        int k = 0;
        Gateway tempGateway = new Gateway();
        String strCond = "";
        for (k = 0; k < iSize; k++) {
            subParam = (Param) gatewayParam.alSubParam.get(k);
            // Prefix matching is case-sensitive, and a CONDITION value with no known prefix leaves
            // Cond and CondContent unchanged. If several CONDITION elements appear, the last
            // recognised one wins.
            if (subParam.ElementName.equals("CONDITION")) {
                if (subParam.ParamValue != null) {
                    strCond = new String(subParam.ParamValue);
                    if (strCond.startsWith("IP:")) {
                        tempGateway.Cond = "IP";
                        tempGateway.CondContent = strCond.substring(3);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    if (strCond.startsWith("NOTIP:")) {
                        tempGateway.Cond = "NOTIP";
                        tempGateway.CondContent = strCond.substring(6);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("FROM:")) {
                        tempGateway.Cond = "FROM";
                        tempGateway.CondContent = strCond.substring(5);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("FROMDOMAIN:")) {
                        tempGateway.Cond = "FROMDOMAIN";
                        tempGateway.CondContent = strCond.substring(11);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("RCPT:")) {
                        tempGateway.Cond = "RCPT";
                        tempGateway.CondContent = strCond.substring(5);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("RCPTDOMAIN:")) {
                        tempGateway.Cond = "RCPTDOMAIN";
                        tempGateway.CondContent = strCond.substring(11);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("RCPTNOTLOCAL:")) {
                        tempGateway.Cond = "RCPTNOTLOCAL";
                        // RCPTNOTLOCAL and ALL ignore any text after the colon, so their
                        // CondContent is always empty.
                        tempGateway.CondContent = "";
                    }
                    else if (strCond.startsWith("ALL:")) {
                        tempGateway.Cond = "ALL";
                        tempGateway.CondContent = "";
                    }
                }
            }
            else if (subParam.ElementName.equals("FORWARD")) {
                if (subParam.ParamValue != null) {
                    tempGateway.Forward = subParam.ParamValue;
                }
            }
            else if (subParam.ElementName.equals("REPLACESENDER")) {
                if (subParam.ParamValue != null) {
                    tempGateway.ReplaceSender = subParam.ParamValue;
                }
            }
            else if (subParam.ElementName.equals("REPLACERCPT")) {
                if (subParam.ParamValue != null) {
                    tempGateway.ReplaceRcpt = subParam.ParamValue;
                }
            }
            else if (subParam.ElementName.equals("NEEDAUTH")) {
                if (subParam.ParamValue != null) {
                    tempGateway.NeedAuth = Util.getBool4String(subParam.ParamValue);
                }
            }
            else if (subParam.ElementName.equals("INNER")) {
                if (subParam.ParamValue != null) {
                    tempGateway.Inner = Util.getBool4String(subParam.ParamValue);
                }
            }
            else if (subParam.ElementName.equals("AUTHTYPE")) {
                if (subParam.ParamValue != null) {
                    tempGateway.AuthType = subParam.ParamValue;
                }
            }
        }
        tempGateway.id = tempGateway.Cond + "_" + tempGateway.CondContent;
        return tempGateway;
    }

    /**
     * getAllowRelay
     *
     * @param allowrelayParam Param
     * @return AllowRelay
     */
    private AllowRelay getAllowRelay(Param allowrelayParam) {
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        AllowRelay tempAllowRelay = new AllowRelay();
        // Every sub-element overwrites CondContent, even one whose name is not recognised. Cond
        // only changes on a known name, so with several elements the result pairs the last known
        // Cond with the last element's value.
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("IP")) {
                tempAllowRelay.Cond = "IP";
            }
            else if (subParam.ElementName.equals("FROM")) {
                tempAllowRelay.Cond = "FROM";
            }
            else if (subParam.ElementName.equals("FROMDOMAIN")) {
                tempAllowRelay.Cond = "FROMDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPT")) {
                tempAllowRelay.Cond = "RCPT";
            }
            else if (subParam.ElementName.equals("RCPTDOMAIN")) {
                tempAllowRelay.Cond = "RCPTDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPTNOTLOCAL")) {
                tempAllowRelay.Cond = "RCPTNOTLOCAL";
            }
            tempAllowRelay.CondContent = subParam.ParamValue;
            // A missing value becomes an empty string so that trim and later string use never see
            // null.
            if (tempAllowRelay.CondContent == null) {
                tempAllowRelay.CondContent = "";
            }
            tempAllowRelay.CondContent = tempAllowRelay.CondContent.trim();
        }
        return tempAllowRelay;
    }

    /**
     * getNotUseRemoteGateway
     *
     * @param param Param
     * @return NotUseRemoteGateway
     */
    private NotUseRemoteGateway getNotUseRemoteGateway(Param param) {
        Param subParam = null;
        int iSize = param.alSubParam.size();
        int k = 0;
        NotUseRemoteGateway tempNotUseRemoteGateway = new NotUseRemoteGateway();
        // This follows the same rules as getAllowRelay: the last element's value wins and a null
        // value becomes "".
        for (k = 0; k < iSize; k++) {
            subParam = (Param) param.alSubParam.get(k);
            if (subParam.ElementName.equals("IP")) {
                tempNotUseRemoteGateway.Cond = "IP";
            }
            else if (subParam.ElementName.equals("FROM")) {
                tempNotUseRemoteGateway.Cond = "FROM";
            }
            else if (subParam.ElementName.equals("FROMDOMAIN")) {
                tempNotUseRemoteGateway.Cond = "FROMDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPT")) {
                tempNotUseRemoteGateway.Cond = "RCPT";
            }
            else if (subParam.ElementName.equals("RCPTDOMAIN")) {
                tempNotUseRemoteGateway.Cond = "RCPTDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPTNOTLOCAL")) {
                tempNotUseRemoteGateway.Cond = "RCPTNOTLOCAL";
            }
            tempNotUseRemoteGateway.CondContent = subParam.ParamValue;
            if (tempNotUseRemoteGateway.CondContent == null) {
                tempNotUseRemoteGateway.CondContent = "";
            }
            tempNotUseRemoteGateway.CondContent = tempNotUseRemoteGateway.
                CondContent.trim();
        }
        return tempNotUseRemoteGateway;
    }

    /**
     * getGatewayCondition
     *
     * @param allowrelayParam Param
     * @return GatewayCondition
     */
    private GatewayCondition getGatewayCondition(Param allowrelayParam) {
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        GatewayCondition tempGatewayCondition = new GatewayCondition();
        // This follows the same rules as getAllowRelay: the last element's value wins and a null
        // value becomes "".
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("IP")) {
                tempGatewayCondition.Cond = "IP";
            }
            else if (subParam.ElementName.equals("FROM")) {
                tempGatewayCondition.Cond = "FROM";
            }
            else if (subParam.ElementName.equals("FROMDOMAIN")) {
                tempGatewayCondition.Cond = "FROMDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPT")) {
                tempGatewayCondition.Cond = "RCPT";
            }
            else if (subParam.ElementName.equals("RCPTDOMAIN")) {
                tempGatewayCondition.Cond = "RCPTDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPTNOTLOCAL")) {
                tempGatewayCondition.Cond = "RCPTNOTLOCAL";
            }
            tempGatewayCondition.CondContent = subParam.ParamValue;
            if (tempGatewayCondition.CondContent == null) {
                tempGatewayCondition.CondContent = "";
            }
            tempGatewayCondition.CondContent = tempGatewayCondition.
                CondContent.trim();
        }
        return tempGatewayCondition;
    }

    /**
     * SendFailCond
     *
     * @param allowrelayParam Param
     * @return SendFailCond
     */
    private SendFailCond SendFailCond(Param allowrelayParam) {
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        SendFailCond tempSendFailCond = new SendFailCond();
        // There is no null check here, so a NAME or CONTENT element without a value throws
        // NullPointerException at trim.
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("NAME")) {
                tempSendFailCond.Name = subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals("CONTENT")) {
                tempSendFailCond.CondContent = subParam.ParamValue.trim();
            }
        }
        return tempSendFailCond;
    }

    /**
     * LDAPOU
     *
     * @param allowrelayParam Param
     * @return LDAPOU
     */
    private LDAPOU LDAPOU(Param allowrelayParam) {
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        LDAPOU ou = new LDAPOU();
        // Each recognised element must carry a value; a null value throws NullPointerException at
        // trim. "OUStr" and "OUDesc" are matched with this exact mixed case.
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("OUID")) {
                ou.
                    OUID = subParam.
                    ParamValue.trim();
            }
            else if (subParam.ElementName.equals("OUStr")) {
                ou.
                    OUStr = subParam.
                    ParamValue.trim();
            }
            else if (subParam.ElementName.
                     equals("OUDesc")) {
                ou.
                    OUDesc = subParam.
                    ParamValue.trim();
            }
        }
        return ou;
    }

    /**
     * SetRemoteGateway
     *
     * @param allowrelayParam Param
     * @return RemoteGateway
     */
    private RemoteGateway SetRemoteGateway(Param allowrelayParam) {
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        RemoteGateway tempRemoteGateway = new RemoteGateway();
        // Every recognised element needs a non-null value, because trim is called without a check;
        // a null value throws NullPointerException.
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);

            if (subParam.ElementName.equals("SMAIL_REMOTEGATEWAY_SERVER")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_SERVER =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals(
                "SMAIL_REMOTEGATEWAY_MAILADDRESS")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_MAILADDRESS =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals("SMAIL_REMOTEGATEWAY_AUTH")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_AUTH =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals(
                "SMAIL_REMOTEGATEWAY_USERNAME")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_USERNAME =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals(
                "SMAIL_REMOTEGATEWAY_PASSWORD")) {
                // The password is trimmed before decoding, and the field holds the decoded result
                // rather than the configured text.
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_PASSWORD =
                    Password.decode(subParam.ParamValue.trim());
            }
            else if (subParam.ElementName.equals("SMAIL_REMOTEGATEWAY_SSL")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_SSL =
                    Util.
                    getBool4String(subParam.ParamValue.trim());
            }
        }
        return tempRemoteGateway;
    }
}
