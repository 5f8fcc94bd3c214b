package ir.bravavel.app;

public final class BuildConfig {
  public static final boolean PRODUCTION = false;
  public static final String CHANNEL = "preview";
  public static final String APPLICATION_ID = "ir.bravavel.app";
  public static final String LICENSE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCUL5TRIEEunWKAFIGkCltRWNrPsKdA5zhCbFbekCj88dpVtr5V6SKAoiNAr+iKIMAFFX2Wodtz/KKxvBWp99djTXU6w8jJv6MKirWO44ry4DHGoJTNRBXkV69aI8jWvs930dL2p6qSiyfo5t8COiVEaDvWZLAnwFBJKSRYBrCCUkTzGt/SiHN4cOqBYapOQV6vtWfA/6uwA5c3knfNvN4/YAqAIK7kBX8bhj6lLvD/k8ZdEVY0S8LrTRqTWzROOt8c3i/f9xgemkPJoUduoLqth7fFhxP/v4DaeFlDiFEH8q6GA5rtmLluTDNwYxdNHCORPeGQzIwn77in7AG6TPDjsTM8JRhUSR8E02Q09CPKtCoCkmlfHwsyInhDytlzVO3XZQGtAgPCxf6QRIAAl4v//MeyrY7g5sbRi2lh0IYCPWzDRt1Xe7FpbllROm5cbxFkU6ZyAp7MQRcG+rp//VpCFXgssgdVnFbigbGN2Q7Vqn6JGiikdse2Gt8cAPxRz45nazCmJToFUCY5vtPBrZQKQU=";
  public static final String LICENSE_URL = "";
}
