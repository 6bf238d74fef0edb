/*
 * Command-line entry that builds an IAMScanner with arguments 1 and 1, then runs one syncIAM pass.
 */
package com.calvodex.ciem;

import com.calvodex.ciem.aws.general.IAMScanner;

public class AwsMain {


    public static void main(String args[]) {
        IAMScanner iamScanner = new IAMScanner(1L, 1L);
        try {
            iamScanner.syncIAM();
        } catch (Exception e) {
        }
  }
}
