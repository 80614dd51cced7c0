package com.framework.payment;

/** A payment channel that the game's Lua side logs in to and pays through. */
public interface IPayment {
}
