package e5;

/**
 * Immutable value holding twelve device and build fields, any of which may be null.
 */
final class c_2 extends a_2 {
	private final Integer sdkVersion;
	private final String model;
	private final String hardware;
	private final String device;
	private final String product;
	private final String osBuild;
	private final String manufacturer;
	private final String fingerprint;
	private final String locale;
	private final String country;
	private final String mccMnc;
	private final String applicationBuild;
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Equality holds against any a_2, through its accessors rather than its fields, so other
		// a_2 types with the same values compare equal.
		if (o instanceof a_2) {
			a_2 that = (a_2) o;
			// Each field is paired with its accessor: sdkVersion m, model j, hardware f, device d,
			// product l, osBuild k, manufacturer h, fingerprint e, locale g, country c, mccMnc i,
			// applicationBuild b. Two nulls count as equal.
			return (this.sdkVersion == null ? that.m() == null : this.sdkVersion.equals(that.m()))
					&& (this.model == null ? that.j() == null : this.model.equals(that.j()))
					&& (this.hardware == null ? that.f() == null
					: this.hardware.equals(that.f()))
					&& (this.device == null ? that.d() == null : this.device.equals(that.d()))
					&& (this.product == null ? that.l() == null : this.product.equals(that.l()))
					&& (this.osBuild == null ? that.k() == null
					: this.osBuild.equals(that.k()))
					&& (this.manufacturer == null ? that.h() == null
					: this.manufacturer.equals(that.h()))
					&& (this.fingerprint == null ? that.e() == null
					: this.fingerprint.equals(that.e()))
					&& (this.locale == null ? that.g() == null : this.locale.equals(that.g()))
					&& (this.country == null ? that.c() == null
					: this.country.equals(that.c()))
					&& (this.mccMnc == null ? that.i() == null : this.mccMnc.equals(that.i()))
					&& (this.applicationBuild == null ? that.b() == null
					: this.applicationBuild.equals(that.b()));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Combines fields in a fixed order by multiplying by 1000003 and XOR-ing each hash, with a
		// null counting as 0. Overflow simply wraps. Example: with sdkVersion 30, after the first
		// field h = 1000003 ^ 30 = 1000029.
		int h = 1;
		h *= 1000003;
		h ^= (sdkVersion == null) ? 0 : this.sdkVersion.hashCode();
		h *= 1000003;
		h ^= (model == null) ? 0 : this.model.hashCode();
		h *= 1000003;
		h ^= (hardware == null) ? 0 : this.hardware.hashCode();
		h *= 1000003;
		h ^= (device == null) ? 0 : this.device.hashCode();
		h *= 1000003;
		h ^= (product == null) ? 0 : this.product.hashCode();
		h *= 1000003;
		h ^= (osBuild == null) ? 0 : this.osBuild.hashCode();
		h *= 1000003;
		h ^= (manufacturer == null) ? 0 : this.manufacturer.hashCode();
		h *= 1000003;
		h ^= (fingerprint == null) ? 0 : this.fingerprint.hashCode();
		h *= 1000003;
		h ^= (locale == null) ? 0 : this.locale.hashCode();
		h *= 1000003;
		h ^= (country == null) ? 0 : this.country.hashCode();
		h *= 1000003;
		h ^= (mccMnc == null) ? 0 : this.mccMnc.hashCode();
		h *= 1000003;
		h ^= (applicationBuild == null) ? 0 : this.applicationBuild.hashCode();
		return h;
	}
	
	/**
	 * Only the builder creates instances. Adding a field means updating the constructor, equals,
	 * hashCode, toString and the builder together.
	 */
	private c_2(Integer sdkVersion,
	            String model,
	            String hardware,
	            String device,
	            String product,
	            String osBuild,
	            String manufacturer,
	            String fingerprint,
	            String locale,
	            String country,
	            String mccMnc,
	            String applicationBuild) {
		this.sdkVersion = sdkVersion;
		this.model = model;
		this.hardware = hardware;
		this.device = device;
		this.product = product;
		this.osBuild = osBuild;
		this.manufacturer = manufacturer;
		this.fingerprint = fingerprint;
		this.locale = locale;
		this.country = country;
		this.mccMnc = mccMnc;
		this.applicationBuild = applicationBuild;
	}
	
	@Override
	public String b() {
		return applicationBuild;
	}
	
	@Override
	public String c() {
		return country;
	}
	
	@Override
	public String d() {
		return device;
	}
	
	@Override
	public String e() {
		return fingerprint;
	}
	
	@Override
	public String f() {
		return hardware;
	}
	
	@Override
	public String g() {
		return locale;
	}
	
	@Override
	public String h() {
		return manufacturer;
	}
	
	@Override
	public String i() {
		return mccMnc;
	}
	
	@Override
	public String j() {
		return model;
	}
	
	@Override
	public String k() {
		return osBuild;
	}
	
	@Override
	public String l() {
		return product;
	}
	
	@Override
	public Integer m() {
		return sdkVersion;
	}
	
	@Override
	public String toString() {
		return "AndroidClientInfo{"
				+ "sdkVersion=" + sdkVersion + ", "
				+ "model=" + model + ", "
				+ "hardware=" + hardware + ", "
				+ "device=" + device + ", "
				+ "product=" + product + ", "
				+ "osBuild=" + osBuild + ", "
				+ "manufacturer=" + manufacturer + ", "
				+ "fingerprint=" + fingerprint + ", "
				+ "locale=" + locale + ", "
				+ "country=" + country + ", "
				+ "mccMnc=" + mccMnc + ", "
				+ "applicationBuild=" + applicationBuild
				+ "}";
	}
	
	/**
	 * Mutable builder. Each setter returns this for chaining, and a() never checks its values, so
	 * unset fields stay null.
	 */
	static final class b_2 extends a_2.a_3 {
		private Integer sdkVersion;
		private String model;
		private String hardware;
		private String device;
		private String product;
		private String osBuild;
		private String manufacturer;
		private String fingerprint;
		private String locale;
		private String country;
		private String mccMnc;
		private String applicationBuild;
		
		@Override
		public a_2 a() {
			// The builder can keep being changed and reused after a() without affecting the
			// instance already built.
			return new c_2(
					this.sdkVersion,
					this.model,
					this.hardware,
					this.device,
					this.product,
					this.osBuild,
					this.manufacturer,
					this.fingerprint,
					this.locale,
					this.country,
					this.mccMnc,
					this.applicationBuild);
		}
		
		@Override
		public a_2.a_3 b(String applicationBuild) {
			this.applicationBuild = applicationBuild;
			return this;
		}
		
		@Override
		public a_2.a_3 c(String country) {
			this.country = country;
			return this;
		}
		
		@Override
		public a_2.a_3 d(String device) {
			this.device = device;
			return this;
		}
		
		@Override
		public a_2.a_3 e(String fingerprint) {
			this.fingerprint = fingerprint;
			return this;
		}
		
		@Override
		public a_2.a_3 f(String hardware) {
			this.hardware = hardware;
			return this;
		}
		
		@Override
		public a_2.a_3 g(String locale) {
			this.locale = locale;
			return this;
		}
		
		@Override
		public a_2.a_3 h(String manufacturer) {
			this.manufacturer = manufacturer;
			return this;
		}
		
		@Override
		public a_2.a_3 i(String mccMnc) {
			this.mccMnc = mccMnc;
			return this;
		}
		
		@Override
		public a_2.a_3 j(String model) {
			this.model = model;
			return this;
		}
		
		@Override
		public a_2.a_3 k(String osBuild) {
			this.osBuild = osBuild;
			return this;
		}
		
		@Override
		public a_2.a_3 l(String product) {
			this.product = product;
			return this;
		}
		
		@Override
		public a_2.a_3 m(Integer sdkVersion) {
			this.sdkVersion = sdkVersion;
			return this;
		}
	}
}
