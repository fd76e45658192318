/*
 * Buffers every byte written to it and, on sign, hands the whole message to an ML-DSA PIV private
 * key's raw sign operation together with the session provider callback. A successful
 * engineInitSign must come before update or sign. Verification and parameters are always refused.
 * The buffer is cleared on each successful init and after every sign attempt, whether it succeeds
 * or fails.
 */
package com.yubico.yubikit.piv.jca;

import com.yubico.yubikit.core.util.Callback;
import com.yubico.yubikit.core.util.Result;
import com.yubico.yubikit.piv.PivSession;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Signature SPI for ML-DSA (Dilithium) on YubiKey. This class handles the signing operation.
 */
public class PivMlDsaSignatureSpi extends SignatureSpi {

    /**
     * Stays null until engineInitSign accepts a key, and the update and sign methods check it. A
     * rejected key throws before any assignment or reset, so an earlier key and its buffered data
     * stay in place.
     */
    private PivPrivateKey privateKey;
    /**
     * Holds the complete message in memory until engineSign, since the whole message is passed to
     * the key at once.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Callback<Callback<Result<PivSession, Exception>>> provider;

    PivMlDsaSignatureSpi(Callback<Callback<Result<PivSession, Exception>>> provider) {
        this.provider = provider;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new InvalidKeyException("Can only be used for signing.");
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (privateKey instanceof PivPrivateKey.MlDsaKey) {
            this.privateKey = (PivPrivateKey.MlDsaKey) privateKey;
        } else {
            throw new InvalidKeyException("Unsupported key type");
        }
        // Discards bytes buffered under an earlier init, so a re-init starts a fresh message.
        buffer.reset();
    }

    @Override
    protected void engineUpdate(byte input) throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("Not initialized");
        }
        buffer.write(input);
    }

    @Override
    protected void engineUpdate(byte[] inputBuffer, int offset, int inputLen) throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("Not initialized");
        }
        buffer.write(inputBuffer, offset, inputLen);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("Not initialized");
        }
        try {
            // Any failure from the key or the session provider is wrapped into a
            // SignatureException below.
            return privateKey.rawSignOrDecrypt(provider, buffer.toByteArray());
        } catch (Exception e) {
            throw new SignatureException(e);
        } finally {
            // Signing resets the object, so the next signature covers only what is written after it.
            buffer.reset();
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // engineInitVerify always throws, so this object never reaches a verify state.
        throw new SignatureException("Not initialized");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("ML-DSA doesn't take parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("ML-DSA doesn't take parameters");
    }
}
