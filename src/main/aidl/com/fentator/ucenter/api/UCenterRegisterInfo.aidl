package com.fentator.ucenter.api;

parcelable UCenterRegisterInfo;
