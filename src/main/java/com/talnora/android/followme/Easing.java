/*
 * Easing curves that map a linear progress value, normally 0 to 1, to an eased value for
 * animation. The public Ease, EaseIn, EaseOut and EaseInOut methods pick a curve by EasingType and
 * dispatch to the nested Sine, power and Bounce helpers. The acceleration overload of Ease blends
 * linear and eased output, using the lerp in MathHelper, which also holds the pi constants.
 */
package com.talnora.android.followme;

public class Easing {
	public enum EasingType {
		Step,
		Linear,
		Sine,
		Quadratic,
		Cubic,
		Quartic,
		Quintic,
		Bounce
	}
	
	public enum EasingMode {
		EaseIn,
		EaseInOut,
		EaseOut
	}
	
	public static float Ease(float linearStep, EasingMode easingMode, EasingType easingType) {
		switch (easingMode) {
			case EaseIn: return EaseIn(linearStep, easingType);
			case EaseOut: return EaseOut(linearStep, easingType);
			default: return EaseInOut(linearStep, easingType);
		}
	}
	
	/**
	 * Positive acceleration blends toward ease-in and negative toward ease-out, weighted by the
	 * absolute value. For example, 0.5 with Quadratic at step 0.6 gives Lerp(0.6, 0.36, 0.5) =
	 * 0.48.
	 */
	public static float Ease(float linearStep, float acceleration, EasingType easingType) {
		float easedStep = (acceleration > 0) ? EaseIn(linearStep, easingType) : 
					(acceleration < 0) ? EaseOut(linearStep, easingType) : linearStep;
		return MathHelper.Lerp(linearStep, easedStep, Math.abs(acceleration));
	}
	
	public static float EaseIn(float linearStep, EasingType easingType) {
		switch (easingType) {
			// Step jumps from 0 to 1 at the midpoint in every mode.
			case Step: return linearStep < 0.5 ? 0.0f : 1.0f;
			case Linear: return linearStep;
			case Sine: return Sine.EaseIn(linearStep);
			case Quadratic: return power.EaseIn(linearStep, 2);
			case Cubic: return power.EaseIn(linearStep, 3);
			case Quartic: return power.EaseIn(linearStep, 4);
			case Quintic: return power.EaseIn(linearStep, 5);
			case Bounce: return Bounce.EaseIn(linearStep);
		}
		return 0;
	}
	public static float EaseOut(float linearStep, EasingType easingType) {
		switch (easingType) {
			case Step: return linearStep < 0.5 ? 0.0f : 1.0f;
			case Linear: return linearStep;
			case Sine: return Sine.EaseOut(linearStep);
			case Quadratic: return power.EaseOut(linearStep, 2);
			case Cubic: return power.EaseOut(linearStep, 3);
			case Quartic: return power.EaseOut(linearStep, 4);
			case Quintic: return power.EaseOut(linearStep, 5);
			case Bounce: return Bounce.EaseOut(linearStep);
		}
		return 0;
	}
	/**
	 * Uses the first type's in-out curve below 0.5 and the second type's at or above it, so each
	 * half follows its own curve's matching half.
	 */
	public static float EaseInOut(float linearStep, EasingType easeInType, EasingType easeOutType) {
		return linearStep < 0.5 ? EaseInOut(linearStep, easeInType) : EaseInOut(linearStep, easeOutType);
	}
	
	public static float EaseInOut(float linearStep, EasingType easingType) {
		switch (easingType) {
			case Step: return linearStep < 0.5 ? 0.0f : 1.0f;
			case Linear: return linearStep;
			case Sine: return Sine.EaseInOut(linearStep);
			case Quadratic: return power.EaseInOut(linearStep, 2);
			case Cubic: return power.EaseInOut(linearStep, 3);
			case Quartic: return power.EaseInOut(linearStep, 4);
			case Quintic: return power.EaseInOut(linearStep, 5);
			case Bounce: return Bounce.EaseInOut(linearStep);
		}
		return 0;
	}
	
	public static class MathHelper {
		public static final float Pi = 3.14159265358979323846f;
		public static final float HalfPi = Pi / 2.0f;
		
		public static float Lerp(float from, float to, float step) {
		    return from + (to - from) * step;
		}
	}
	
	static class Sine {
		public static float EaseIn( float s ) {
			// Shifted sine: s=0 gives sin(-π/2)+1 = 0 and s=1 gives sin(0)+1 = 1.
			return (float)Math.sin( s * Easing.MathHelper.HalfPi - Easing.MathHelper.HalfPi ) + 1.0f;
		}
	
		public static float EaseOut( float s ) {
			return (float)Math.sin( s * Easing.MathHelper.HalfPi );
		}
	
		public static float EaseInOut( float s ) {
			// A half cosine wave rescaled to 0..1; s=0.5 gives (sin(0)+1)/2 = 0.5.
			return (float)( Math.sin( s * Easing.MathHelper.Pi - Easing.MathHelper.HalfPi ) + 1.0 ) / 2;
		}
	}
	
	static class power {
		public static float EaseIn( float s, int power ) {
			return (float)Math.pow( s, power );
		}
		
		public static float EaseOut( float s, int power ) {
			// The sign flip keeps the curve rising for even powers: Quadratic at s=0.5 gives
			// -((-0.5)^2 - 1) = 0.75.
			int sign = power % 2 == 0 ? -1 : 1;
			return (float)(sign * (Math.pow( s - 1, power ) + sign));
		}
		
		public static float EaseInOut( float s, int power ) {
			// Doubles s to run ease-in over the first half and a mirrored ease-out over the
			// second. Example, cubic at s=0.75: sa=1.5, and 1/2*((-0.5)^3 + 2) = 0.9375.
			float sa = s * 2.0f;
			if( sa < 1 ) {
				return EaseIn( sa, power ) / 2;
			}
			int sign = power % 2 == 0 ? -1 : 1;
			return (float)(sign / 2.0 * (Math.pow( sa - 2, power ) + sign * 2));
		}
	}
	
	static class Bounce {
		public static float EaseOut( float s ) {
			// Four parabolic arcs split at 4/11, 8/11 and 10/11 with the shared factor 7.5625. The
			// first rises from 0 to 1 at 4/11, since 7.5625*(4/11)^2 = 1. Each later arc touches 1
			// at its ends and dips to 0.75, 0.9375 or 0.984375 at its centre.
			if (s < 4d / 11) {
				return 7.5625f * s * s;
			}else if (s < 8d / 11) {
				float t = s - 0.54545456f;
				return 7.5625f * t * t + 0.75f;
			}else if (s < 10d / 11) {
				float t = s - 0.8181818f;
				return 7.5625f * t * t + 0.9375f;
			}else {
				float t = s - 0.95454544f;
				return 7.5625f * t * t + 0.984375f;
			}
		}
					
		public static float EaseIn( float s ) {
			// Ease-in is ease-out mirrored in both time and value.
			return 1f - Bounce.EaseOut( 1f - s );
		}
		
		public static float EaseInOut( float s ) {
			if( s < 0.5f ) {
				return Bounce.EaseIn( s * 2f ) * .5f;
			}
			return  Bounce.EaseOut( s * 2f - 1f ) * .5f + .5f;
		}
	}
}
