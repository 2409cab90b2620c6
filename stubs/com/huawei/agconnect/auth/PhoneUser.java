package com.huawei.agconnect.auth;

/** Stand-in for the vendor's phone-user registration (a sign-in service, not served here). */
public class PhoneUser {
    final String countryCode;
    final String phoneNumber;
    final String verifyCode;

    private PhoneUser(Builder builder) {
        this.countryCode = builder.countryCode;
        this.phoneNumber = builder.phoneNumber;
        this.verifyCode = builder.verifyCode;
    }

    /**
     * Unlike the SDK's builder, this one has no setPassword, so phone users made here get none.
     */
    public static class Builder {
        private String countryCode;
        private String phoneNumber;
        private String verifyCode;

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setVerifyCode(String verifyCode) {
            this.verifyCode = verifyCode;
            return this;
        }

        public PhoneUser build() {
            return new PhoneUser(this);
        }
    }
}
